package com.brinemex.serverwarashi.common.modules.performance.sampling;

/**
 * What a tickable's detail id names: nothing, an entity type, an item (item entities) or a block
 * (block entities). The ordinal is the wire form, and switches over it have no default.
 */
public enum TickDetailKind {
    NONE,
    ENTITY,
    ITEM,
    BLOCK
}
