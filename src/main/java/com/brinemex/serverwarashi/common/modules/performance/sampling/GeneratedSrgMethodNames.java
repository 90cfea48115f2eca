/*
 * Collects runtime method identifiers in the m_<digits>_ form as named string constants, so code
 * elsewhere can refer to them without repeating the literals. Each constant's name records which
 * method the identifier is taken to denote. The first group covers level ticking, the event loop's
 * task and wait methods and the server's next-tick wait. The second group covers entity, block
 * entity and chunk methods. The class only holds constants and cannot be instantiated.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

final class GeneratedSrgMethodNames {
    /**
     * The values are literal identifiers, so they follow the same m_<digits>_ shape that
     * MinecraftMethodNameResolver parses and maps back to readable names.
     */
    static final String SERVER_LEVEL_TICK_NON_PASSENGER = "m_8647_";
    static final String SERVER_LEVEL_TICK_PASSENGER = "m_8662_";
    static final String SERVER_LEVEL_TICK_CHUNK = "m_8714_";
    static final String ENTITY_TICK_LIST_FOR_EACH = "m_156910_";
    static final String BLOCKABLE_EVENT_LOOP_DO_RUN_TASK = "m_6367_";
    static final String BLOCKABLE_EVENT_LOOP_WAIT_FOR_TASKS = "m_5667_";
    static final String MINECRAFT_SERVER_WAIT_UNTIL_NEXT_TICK = "m_130012_";

    static final String ENTITY_TICK = "m_8119_";
    static final String ENTITY_RIDE_TICK = "m_6083_";
    static final String BLOCK_ENTITY_TICKER_TICK = "m_155252_";
    static final String SERVER_CHUNK_CACHE_TICK_CHUNKS = "m_8490_";
    static final String CHUNK_HOLDER_GET_TICKING_CHUNK = "m_140085_";
    static final String LEVEL_TICK_BLOCK_ENTITIES = "m_46463_";
    static final String ENTITY_SET_OLD_POS_AND_ROT = "m_146867_";
    static final String ENTITY_GET_TYPE = "m_6095_";
    static final String ENTITY_GET_PASSENGERS = "m_20197_";
    static final String ENTITY_IS_REMOVED = "m_213877_";
    static final String ENTITY_GET_VEHICLE = "m_20202_";
    static final String ENTITY_STOP_RIDING = "m_8127_";
    static final String BLOCK_ENTITY_IS_REMOVED = "m_58901_";
    static final String BLOCK_ENTITY_HAS_LEVEL = "m_58898_";
    static final String BLOCK_ENTITY_GET_BLOCK_POS = "m_58899_";
    static final String BLOCK_ENTITY_GET_TYPE = "m_58903_";
    static final String BLOCK_ENTITY_GET_BLOCK_STATE = "m_58900_";

    private GeneratedSrgMethodNames() {
    }
}
