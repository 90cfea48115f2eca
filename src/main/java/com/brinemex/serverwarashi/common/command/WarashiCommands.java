/*
 * Builds the single warashi root, gates it behind permission level 2 and attaches the perf and
 * loader subtrees before registering it, so every subcommand inherits the check.
 */
package com.brinemex.serverwarashi.common.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class WarashiCommands {
    /**
     * Level 2 is the vanilla level used for operator cheat commands.
     */
    private static final Predicate<CommandSourceStack> ADMIN_PERMISSION =
            source -> source.hasPermission(2);

    private WarashiCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("warashi")
                .requires(ADMIN_PERMISSION);
        TicketPerfCommands.register(root);
        LoaderPolicyCommands.register(root);
        // Registered last, because the dispatcher builds its node tree from the builder at this
        // call and later additions would not be included.
        dispatcher.register(root);
    }
}
