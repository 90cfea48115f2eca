/*
 * Holds the ServerLevel for the current thread while an action runs, so code called from inside it
 * can read the level through currentLevel; outside run that returns null.
 */
package com.brinemex.serverwarashi.common.modules.loaderfreeze;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class LoaderTicketContext {
    private static final ThreadLocal<ServerLevel> CURRENT_LEVEL = new ThreadLocal<>();

    private LoaderTicketContext() {
    }

    /**
     * The finally block restores the outer level even if the action throws, so nested run calls
     * unwind correctly.
     */
    public static void run(ServerLevel level, Runnable action) {
        ServerLevel previous = CURRENT_LEVEL.get();
        CURRENT_LEVEL.set(level);
        try {
            action.run();
        } finally {
            if (previous == null) {
                CURRENT_LEVEL.remove();
            } else {
                CURRENT_LEVEL.set(previous);
            }
        }
    }

    @Nullable
    public static ServerLevel currentLevel() {
        return CURRENT_LEVEL.get();
    }
}
