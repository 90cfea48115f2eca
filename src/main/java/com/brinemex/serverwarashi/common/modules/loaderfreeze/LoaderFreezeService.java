/*
 * Connects ticket owner resolution, persisted loader state and ticket pause flags. Ticket
 * insertion is a two-step sequence: prepareInsertion resolves the owning loader and sets the
 * candidate's manual pause reason from LoaderStateData, and completeInsertion runs after storage
 * to copy that decision onto whichever ticket was actually kept. apply handles a manual freeze
 * request. It revalidates the captured targets against the distance manager, writes the flag to
 * LoaderStateData, and changes pause flags through one TicketPauseBatch. Every pause change here
 * uses PAUSE_REASON_MANUAL.
 */
package com.brinemex.serverwarashi.common.modules.loaderfreeze;

import com.brinemex.serverwarashi.common.core.ticket.PauseableTicket;
import com.brinemex.serverwarashi.common.core.ticket.TicketPauseBatch;
import com.brinemex.serverwarashi.common.core.ticket.TicketUtils;
import com.brinemex.serverwarashi.common.mixin.accessor.DistanceManagerAccessor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.util.SortedArraySet;

/**
 * Combines ticket owner resolution, persisted loader state and ticket pause updates.
 */
public final class LoaderFreezeService {
    private LoaderFreezeService() {
    }

    /**
     * Frozen decision computed for a candidate ticket before it is stored.
     */
    public record TicketPreparation(BlockLoaderRef ref, boolean frozen, Ticket<?> candidate) {
        /**
         * frozen is a primitive, so only ref and candidate need null checks.
         */
        public TicketPreparation {
            Objects.requireNonNull(ref, "ref");
            Objects.requireNonNull(candidate, "candidate");
        }
    }

    /**
     * inserted is true only when the stored ticket is the candidate object itself;
     * storedPauseChanged is the result of updating the stored ticket's pause reason.
     */
    public record TicketCompletion(BlockLoaderRef ref, boolean inserted, boolean storedPauseChanged) {
    }

    /**
     * Resolves the loader owning the candidate ticket and marks the candidate with its persisted frozen state.
     */
    public static Optional<TicketPreparation> prepareInsertion(ServerLevel level, Ticket<?> candidate) {
        // Tickets with no block owner resolve empty, so they get no preparation and their pause
        // state is left untouched.
        return BlockLoaderTicketResolver.resolve(level, candidate).map(ref -> {
            boolean frozen = LoaderStateData.get(level).isManuallyFrozen(ref.controllerId(), ref.ownerPos());
            // The candidate is marked before it is stored, so if it becomes the stored ticket it
            // already carries the persisted frozen state.
            TicketPauseBatch.updateTicketPauseReason(candidate, frozen, PauseableTicket.PAUSE_REASON_MANUAL);
            return new TicketPreparation(ref, frozen, candidate);
        });
    }

    /**
     * Applies the prepared frozen state to the ticket actually stored.
     *
     * <p>Placement attribution is consumed only when the stored ticket is the candidate object itself.</p>
     */
    public static TicketCompletion completeInsertion(
        ServerLevel level,
        Ticket<?> storedTicket,
        TicketPreparation preparation
    ) {
        // The stored ticket may be an existing equal ticket rather than the candidate, so it
        // receives the same frozen decision.
        boolean storedPauseChanged = TicketPauseBatch.updateTicketPauseReason(
            storedTicket,
            preparation.frozen(),
            PauseableTicket.PAUSE_REASON_MANUAL);
        // Identity rather than equality: if the distance manager kept an existing equal ticket,
        // the candidate was not inserted and the pending placement is left unconsumed.
        boolean inserted = storedTicket == preparation.candidate();
        if (inserted) {
            LoaderPlacementAttribution.consume(level, preparation.ref());
        }
        return new TicketCompletion(preparation.ref(), inserted, storedPauseChanged);
    }

    /**
     * APPLIED when the persisted flag or any ticket changed, UNCHANGED when neither did, MISSING
     * when no captured target is still valid, INVALID when the level is not the ref's dimension.
     */
    public enum ApplyStatus {
        APPLIED,
        UNCHANGED,
        MISSING,
        INVALID
    }

    /**
     * Manual freeze request.
     *
     * @param capturedTargets previously captured targets; those no longer stored or no longer owned by {@code ref}
     *                        are ignored
     */
    public record ApplyRequest(
        BlockLoaderRef ref,
        List<LoaderTicketTarget> capturedTargets,
        boolean frozen) {
        public ApplyRequest {
            Objects.requireNonNull(ref, "ref");
            // The copy decouples the request from later edits to the caller's list; List.copyOf
            // rejects a null list or null elements.
            capturedTargets = List.copyOf(capturedTargets);
        }
    }

    public record ApplyResult(
        ApplyStatus status,
        int validTickets,
        int changedTickets,
        int updatedChunks,
        boolean working) {

        static ApplyResult missing() {
            return new ApplyResult(ApplyStatus.MISSING, 0, 0, 0, false);
        }

        static ApplyResult invalid() {
            return new ApplyResult(ApplyStatus.INVALID, 0, 0, 0, false);
        }
    }

    /**
     * Persists the requested frozen state and updates the pause flags of every still-stored target.
     *
     * <p>Returns MISSING without touching the persisted state when no valid target remains. A valid target is
     * reported as UNCHANGED, not MISSING, when neither the state nor any ticket changed.</p>
     */
    public static ApplyResult apply(ServerLevel level, ApplyRequest request) {
        BlockLoaderRef ref = request.ref();
        // Checked first, so a request for another dimension never reads or writes this level's
        // state.
        if (!level.dimension().equals(ref.dimension())) {
            return ApplyResult.invalid();
        }

        // Example: three captured targets, where one repeats an earlier ticket and one is no
        // longer stored, leave one target.
        List<LoaderTicketTarget> targets = currentTargets(level, ref, request.capturedTargets());
        if (targets.isEmpty()) {
            return ApplyResult.missing();
        }

        LoaderStateData state = LoaderStateData.get(level);
        // The boolean result is treated as whether the persisted flag changed, and it alone can
        // make the status APPLIED.
        boolean policyChanged = state.setManuallyFrozen(ref.controllerId(), ref.ownerPos(), request.frozen());
        // The batch collects per-ticket pause changes; flush applies the chunk updates once for
        // all targets and returns how many chunks were updated.
        TicketPauseBatch batch = new TicketPauseBatch(level);
        int changedTickets = 0;
        for (LoaderTicketTarget target : targets) {
            if (batch.apply(target.ticket(), target.centerChunkPos(), request.frozen(), PauseableTicket.PAUSE_REASON_MANUAL)) {
                changedTickets++;
            }
        }
        int updatedChunks = batch.flush();

        // Evaluated after flush, so it reflects the final pause flags of the valid targets.
        boolean working = targets.stream()
            .anyMatch(target -> !TicketUtils.asPauseable(target.ticket()).serverWarashi$isPaused());
        // Example: freezing a loader that is already frozen, with all three of its tickets already
        // paused, gives UNCHANGED, 3 valid tickets and 0 changed.
        ApplyStatus status = policyChanged || changedTickets > 0 ? ApplyStatus.APPLIED : ApplyStatus.UNCHANGED;
        return new ApplyResult(status, targets.size(), changedTickets, updatedChunks, working);
    }

    /**
     * Returns false for an empty iterable.
     */
    public static boolean hasUnpausedTicket(Iterable<Ticket<?>> storedTickets) {
        for (Ticket<?> ticket : storedTickets) {
            if (!TicketUtils.asPauseable(ticket).serverWarashi$isPaused()) {
                return true;
            }
        }
        return false;
    }

    private static List<LoaderTicketTarget> currentTargets(
        ServerLevel level,
        BlockLoaderRef expectedRef,
        Iterable<LoaderTicketTarget> capturedTargets
    ) {
        DistanceManagerAccessor distanceManager = TicketUtils.getDistanceManager(level);
        // Identity keys, so two distinct but equal tickets are not merged.
        IdentityHashMap<Ticket<?>, Boolean> seen = new IdentityHashMap<>();
        List<LoaderTicketTarget> valid = new ArrayList<>();
        for (LoaderTicketTarget captured : capturedTargets) {
            Ticket<?> ticket = captured.ticket();
            // The cheap duplicate check runs first and reflective owner resolution runs last. A
            // ticket must still be stored and still resolve to exactly the expected ref to count.
            if (seen.containsKey(ticket)
                || !isStoredByIdentity(distanceManager, captured)
                || BlockLoaderTicketResolver.resolve(level, ticket)
                .filter(expectedRef::equals)
                .isEmpty()) {
                continue;
            }
            seen.put(ticket, Boolean.TRUE);
            valid.add(captured);
        }
        return valid;
    }

    private static boolean isStoredByIdentity(
        DistanceManagerAccessor distanceManager,
        LoaderTicketTarget target
    ) {
        // A null entry means no tickets are stored at that chunk.
        SortedArraySet<Ticket<?>> tickets = distanceManager.getTickets().get(target.centerChunkPos());
        if (tickets == null) {
            return false;
        }
        for (Ticket<?> ticket : tickets) {
            // Compared by identity because a lookup in the sorted set could match an equal but
            // different ticket.
            if (ticket == target.ticket()) {
                return true;
            }
        }
        return false;
    }
}
