/*
 * Registers the perf subcommands. open sends the current report to the calling player's client,
 * analyze start begins a timed profiling run, and analyze stop ends the run and publishes its
 * result. start is reachable with no argument, with open only, with seconds only, or with both.
 * Any argument left out is taken from config (seconds) or defaults to true (open).
 * TicketPerfRuntime keeps the analysis and report, and PerfReportDelivery sends reports to
 * players.
 */
package com.brinemex.serverwarashi.common.command;

import com.brinemex.serverwarashi.common.config.TicketPerfConfig;
import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;
import com.brinemex.serverwarashi.common.network.PerfReportDelivery;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class TicketPerfCommands {
    private TicketPerfCommands() {
    }

    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("perf")
                .then(Commands.literal("open")
                        .executes(TicketPerfCommands::open))
                .then(Commands.literal("analyze")
                        .then(Commands.literal("start")
                                .executes(TicketPerfCommands::start)
                                .then(Commands.argument("open", BoolArgumentType.bool())
                                        .executes(TicketPerfCommands::start))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, TicketPerfConfig.MAX_ANALYZE_SECONDS))
                                        .executes(TicketPerfCommands::start)
                                        .then(Commands.argument("open", BoolArgumentType.bool())
                                                .executes(TicketPerfCommands::start))))
                        .then(Commands.literal("stop")
                                .executes(TicketPerfCommands::stop))));
    }

    /**
     * Always returns 1, even when the runtime declines to start; the result message tells the
     * source why.
     */
    private static int start(CommandContext<CommandSourceStack> context) {
        int seconds = optionalSeconds(context);
        boolean open = optionalOpen(context);
        CommandSourceStack source = context.getSource();
        // Console and other non-player sources pass a null player id.
        TicketPerfRuntime.StartResult result = TicketPerfRuntime.start(source.getServer(), seconds, playerId(source));
        // The window opens only when the run actually started, open was not false, and the source
        // is a player. The profiling flag is passed as true because a run has just begun.
        if (result.started() && open && source.getEntity() instanceof ServerPlayer player) {
            PerfReportDelivery.open(player, TicketPerfRuntime.currentReport(), true);
        }
        source.sendSuccess(result::message, false);
        return 1;
    }

    /**
     * Requires a player source; getPlayerOrException fails the command for the console.
     */
    private static int open(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // Fails with 0 when delivery reports that the client cannot show the window.
        if (!PerfReportDelivery.open(player, TicketPerfRuntime.currentReport(),
                TicketPerfRuntime.isProfiling())) {
            context.getSource().sendFailure(Component.literal(
                    "Client does not support the performance profiler window."));
            return 0;
        }
        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> context) {
        TicketPerfRuntime.StopResult result = TicketPerfRuntime.stopCurrentAnalysis(context.getSource().getServer());
        // When the stop produced data, it goes to the command source and is published server-wide;
        // otherwise only the runtime's message is shown.
        if (result.data() != null) {
            PerfReportDelivery.toCommandSource(context.getSource(), result.data());
            PerfReportDelivery.publishNow(context.getSource().getServer(), result.data(), false);
        } else {
            context.getSource().sendSuccess(result::message, false);
        }
        return 1;
    }

    private static int optionalSeconds(CommandContext<CommandSourceStack> context) {
        // Checks the parsed nodes first, because Brigadier throws when asked for an argument that
        // was not supplied. For example, "start false" has no seconds node and falls back to
        // TicketPerfConfig.autoStopSeconds().
        boolean supplied = context.getNodes().stream().anyMatch(node -> "seconds".equals(node.getNode().getName()));
        return supplied ? IntegerArgumentType.getInteger(context, "seconds") : TicketPerfConfig.autoStopSeconds();
    }

    private static boolean optionalOpen(CommandContext<CommandSourceStack> context) {
        boolean supplied = context.getNodes().stream().anyMatch(node -> "open".equals(node.getNode().getName()));
        // When open is left out, the window opens by default.
        return supplied ? BoolArgumentType.getBool(context, "open") : true;
    }

    private static UUID playerId(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
    }
}
