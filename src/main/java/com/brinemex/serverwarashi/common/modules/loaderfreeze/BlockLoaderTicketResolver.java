/*
 * Turns a chunk ticket into a BlockLoaderRef when the ticket's key is a NeoForge forced-chunk
 * ticket owner whose id is a ResourceLocation and whose owner is a BlockPos. resolve gets the key
 * through TicketUtils, and readOwner looks up or builds a reflective accessor for the key's class;
 * that accessor then reads the two fields. Accessors live in a concurrent map keyed by class, so
 * each key class is inspected only once. A class that does not match, or whose fields cannot be
 * reached, is cached as empty and is never retried.
 */
package com.brinemex.serverwarashi.common.modules.loaderfreeze;

import com.brinemex.serverwarashi.common.core.ticket.TicketUtils;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;

import org.slf4j.Logger;

/**
 * Reads the owner of NeoForge forced chunk tickets via reflection and turns block-owned tickets into a
 * {@link BlockLoaderRef}.
 */
public final class BlockLoaderTicketResolver {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TICKET_OWNER_CLASS =
        "net.neoforged.neoforge.common.world.chunk.ForcedChunkManager$TicketOwner";

    /**
     * An empty value means the class is not the owner type or its fields were unreachable;
     * computeIfAbsent keeps that result, so such a class is never inspected again.
     */
    private static final ConcurrentHashMap<Class<?>, Optional<OwnerAccess>> ACCESSORS = new ConcurrentHashMap<>();

    private BlockLoaderTicketResolver() {
    }

    public record ForcedOwner(Object controllerId, Object owner) {
    }

    public static Optional<BlockLoaderRef> resolve(ServerLevel level, Ticket<?> ticket) {
        Object key = TicketUtils.asPauseable(ticket).serverWarashi$getKey();
        // The owner is untyped here, so any id or owner of another type, such as a non-BlockPos
        // owner, ends in an empty result rather than a cast failure.
        return readOwner(key)
            .filter(owner -> owner.controllerId() instanceof ResourceLocation)
            .filter(owner -> owner.owner() instanceof BlockPos)
            .map(owner -> BlockLoaderRef.of(
                level,
                (ResourceLocation) owner.controllerId(),
                (BlockPos) owner.owner()));
    }

    public static Optional<ForcedOwner> readOwner(Object ticketKey) {
        if (ticketKey == null) {
            return Optional.empty();
        }
        return ACCESSORS.computeIfAbsent(ticketKey.getClass(), BlockLoaderTicketResolver::createAccess)
            .flatMap(access -> access.read(ticketKey));
    }

    private static Optional<OwnerAccess> createAccess(Class<?> ticketKeyClass) {
        // Compares the class by name, so this class needs no compile-time reference to the
        // NeoForge type.
        if (!TICKET_OWNER_CLASS.equals(ticketKeyClass.getName())) {
            return Optional.empty();
        }
        try {
            Field id = ticketKeyClass.getDeclaredField("id");
            Field owner = ticketKeyClass.getDeclaredField("owner");
            // setAccessible lets the later get calls read the fields whatever access they are
            // declared with.
            id.setAccessible(true);
            owner.setAccessible(true);
            return Optional.of(new OwnerAccess(id, owner));
        } catch (NoSuchFieldException | RuntimeException exception) {
            LOGGER.warn("Unable to access NeoForge forced ticket owner fields on {}", ticketKeyClass.getName(), exception);
            return Optional.empty();
        }
    }

    private record OwnerAccess(Field id, Field owner) {
        Optional<ForcedOwner> read(Object ticketKey) {
            try {
                // Both values are returned untyped; resolve does the type checks.
                return Optional.of(new ForcedOwner(this.id.get(ticketKey), this.owner.get(ticketKey)));
            } catch (IllegalAccessException | RuntimeException exception) {
                LOGGER.warn("Unable to read NeoForge forced ticket owner {}", ticketKey.getClass().getName(), exception);
                return Optional.empty();
            }
        }
    }
}
