/*
 * Registers the admin loader "frozen" subcommands, which list, clear and prune persisted
 * frozen-loader policies across all server levels. To clear one policy, the command first scans
 * the level's chunk tickets for those that resolve to the given loader. If any are found, it goes
 * through LoaderFreezeService so those tickets are updated; if none are found, it only resets the
 * stored manual-freeze flag. Each successful clear, and each pruned orphan, reports a control
 * state with manuallyFrozen false to TicketPerfRuntime. A policy counts as orphaned when no live
 * ticket in its level resolves to its controller and owner position.
 */
package com.brinemex.serverwarashi.common.command;

import com.brinemex.serverwarashi.common.core.ticket.TicketScanService;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.BlockLoaderRef;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.BlockLoaderTicketResolver;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderFreezeService;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderStateData;
import com.brinemex.serverwarashi.common.modules.loaderfreeze.LoaderTicketTarget;
import com.brinemex.serverwarashi.common.modules.performance.analyze.TicketPerfRuntime;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;

final class LoaderPolicyCommands {
    /**
     * Caps only the number of chat lines; the summary line and the return value still count every
     * policy.
     */
    private static final int MAX_LISTED_POLICIES = 100;

    /**
     * Sorts by dimension, then controller id string, then owner X, Y and Z, so the listing order
     * does not depend on level or storage iteration order.
     */
    private static final Comparator<PolicyView> POLICY_ORDER = Comparator
            .comparing(PolicyView::dimension)
            .thenComparing(view -> view.policy().identity().controllerId().toString())
            .thenComparingInt(view -> view.policy().identity().ownerPos().getX())
            .thenComparingInt(view -> view.policy().identity().ownerPos().getY())
            .thenComparingInt(view -> view.policy().identity().ownerPos().getZ());

    private LoaderPolicyCommands() {
    }

    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("loader")
                .then(Commands.literal("frozen")
                        .then(Commands.literal("list")
                        .executes(LoaderPolicyCommands::list))
                        .then(Commands.literal("clear-orphans")
                        .executes(LoaderPolicyCommands::clearOrphans))
                        .then(Commands.literal("clear")
                                .then(Commands.argument("dimension", DimensionArgument.dimension())
                                        .then(Commands.argument("controller", ResourceLocationArgument.id())
                                                .then(Commands.argument("owner", BlockPosArgument.blockPos())
                                                        .executes(LoaderPolicyCommands::clear)))))));
    }

    /**
     * Returns the full policy count as the command result. For example, with 130 policies it
     * prints 100 lines, then "Frozen loader policies: 130 (30 more not shown)", and returns 130.
     */
    private static int list(CommandContext<CommandSourceStack> context) {
        List<PolicyView> policies = new ArrayList<>();
        for (ServerLevel level : context.getSource().getServer().getAllLevels()) {
            LoaderStateData.get(level).frozenPolicies().forEach(policy ->
                    policies.add(new PolicyView(level.dimension().location().toString(), policy)));
        }

        policies.sort(POLICY_ORDER);
        policies.stream()
                .limit(MAX_LISTED_POLICIES)
                .forEach(policy -> context.getSource().sendSuccess(() -> Component.literal(policy.describe()), false));
        int omitted = Math.max(0, policies.size() - MAX_LISTED_POLICIES);
        context.getSource().sendSuccess(() -> Component.literal(
                "Frozen loader policies: " + policies.size()
                        + (omitted == 0 ? "" : " (" + omitted + " more not shown)")), false);
        return policies.size();
    }

    private static int clear(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerLevel level = DimensionArgument.getDimension(context, "dimension");
        ResourceLocation controller = ResourceLocationArgument.getId(context, "controller");
        BlockPos owner = BlockPosArgument.getBlockPos(context, "owner");
        BlockLoaderRef ref = BlockLoaderRef.of(level, controller, owner);
        // Only tickets whose resolved loader equals ref exactly, including dimension, are
        // collected as targets.
        List<LoaderTicketTarget> targets = findTargets(level, ref);
        // With live tickets the service applies the request to them; without any, only the
        // persisted flag is touched and no ticket changes.
        LoaderFreezeService.ApplyResult result = targets.isEmpty()
                ? clearMissingPolicy(level, ref)
                : LoaderFreezeService.apply(level, new LoaderFreezeService.ApplyRequest(ref, targets, false));
        // UNCHANGED means the loader was not frozen; MISSING and INVALID mean nothing was changed.
        // No client sync is sent and the command returns 0.
        if (result.status() == LoaderFreezeService.ApplyStatus.UNCHANGED) {
            context.getSource().sendFailure(Component.literal("Loader policy was not frozen."));
            return 0;
        }
        if (result.status() != LoaderFreezeService.ApplyStatus.APPLIED) {
            context.getSource().sendFailure(Component.literal("Loader policy for " + describe(ref)
                    + " was not cleared: " + result.status() + "."));
            return 0;
        }
        // Sent only after an APPLIED result, so a failed or no-op clear never pushes a control
        // update to the performance report.
        syncControl(ref, result.working());
        context.getSource().sendSuccess(() -> Component.literal(
                "Cleared loader policy for " + describe(ref) + "; updated "
                        + result.changedTickets() + " ticket(s)."), true);
        return 1;
    }

    /**
     * Builds a synthetic result with zero counts and working false, so clearing a policy that has
     * no live tickets reports 0 updated tickets. It returns APPLIED if the stored flag changed and
     * UNCHANGED if it was already false.
     */
    private static LoaderFreezeService.ApplyResult clearMissingPolicy(ServerLevel level, BlockLoaderRef ref) {
        boolean changed = LoaderStateData.get(level).setManuallyFrozen(ref.controllerId(), ref.ownerPos(), false);
        LoaderFreezeService.ApplyStatus status = changed
                ? LoaderFreezeService.ApplyStatus.APPLIED
                : LoaderFreezeService.ApplyStatus.UNCHANGED;
        return new LoaderFreezeService.ApplyResult(status, 0, 0, 0, false);
    }

    private static int clearOrphans(CommandContext<CommandSourceStack> context) {
        int cleared = 0;
        for (ServerLevel level : context.getSource().getServer().getAllLevels()) {
            LoaderStateData data = LoaderStateData.get(level);
            // Live identities are collected per level, and the policies stored for that level are
            // checked against them.
            Set<LoaderStateData.LoaderIdentity> live = liveIdentities(level);
            // The orphans are listed before clearOrphanedPolicies runs, so the removed policies
            // are still known when they are synced afterwards.
            List<LoaderStateData.FrozenPolicy> orphaned = data.frozenPolicies().stream()
                    .filter(policy -> !live.contains(policy.identity()))
                    .toList();
            cleared += data.clearOrphanedPolicies(live);
            // Each removed orphan is reported as not working, since no ticket of it remains in the
            // level.
            orphaned.forEach(policy -> syncControl(new BlockLoaderRef(
                    level.dimension(),
                    policy.identity().controllerId(),
                    policy.identity().ownerPos()), false));
        }

        // The copy is effectively final, which the message lambda requires.
        int result = cleared;
        // The true flag also broadcasts the result to other operators.
        context.getSource().sendSuccess(() -> Component.literal(
                "Cleared " + result + " orphaned frozen loader policy(s); placer attribution was retained."), true);
        return cleared;
    }

    private static List<LoaderTicketTarget> findTargets(ServerLevel level, BlockLoaderRef ref) {
        List<LoaderTicketTarget> result = new ArrayList<>();
        // Visits every chunk that has tickets in this level and resolves each ticket to a block
        // loader, if it has one.
        TicketScanService.visitTicketChunks(level, (chunkPos, tickets) -> {
            for (Ticket<?> ticket : tickets) {
                if (BlockLoaderTicketResolver.resolve(level, ticket).filter(ref::equals).isPresent()) {
                    result.add(new LoaderTicketTarget(chunkPos, ticket));
                }
            }
        });
        // Returns an unmodifiable copy, so the request holds a fixed target list.
        return List.copyOf(result);
    }

    private static Set<LoaderStateData.LoaderIdentity> liveIdentities(ServerLevel level) {
        Set<LoaderStateData.LoaderIdentity> result = new HashSet<>();
        TicketScanService.visitTicketChunks(level, (chunkPos, tickets) -> {
            for (Ticket<?> ticket : tickets) {
                BlockLoaderTicketResolver.resolve(level, ticket).ifPresent(ref ->
                        result.add(LoaderStateData.LoaderIdentity.of(ref.controllerId(), ref.ownerPos())));
            }
        });
        return Set.copyOf(result);
    }

    private static String describe(BlockLoaderRef ref) {
        BlockPos pos = ref.ownerPos();
        return ref.dimension().location() + " " + ref.controllerId() + " "
                + pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /**
     * Always reports manuallyFrozen false; callers use it only after a policy has been cleared.
     */
    private static void syncControl(BlockLoaderRef ref, boolean working) {
        TicketPerfRuntime.onLoaderControlChanged(new TicketPerfRuntime.LoaderControlState(ref, false, working));
    }

    private record PolicyView(String dimension, LoaderStateData.FrozenPolicy policy) {
        String describe() {
            BlockPos pos = policy.identity().ownerPos();
            // Shows "unknown" when no placer was recorded.
            String placer = policy.placedBy().map(Object::toString).orElse("unknown");
            return dimension + " " + policy.identity().controllerId() + " "
                    + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " placedBy=" + placer;
        }
    }
}
