// Stand-in for Minecraft's TicketType: a named kind of chunk ticket, with the order of its keys and a lifespan.
package net.minecraft.server.level;

import java.util.Comparator;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;

public class TicketType<T> {
    private static final Comparator<ChunkPos> BY_CHUNK = Comparator.comparingLong(ChunkPos::toLong);

    public static final TicketType<Unit> START = create("start", (a, b) -> 0);
    public static final TicketType<Unit> DRAGON = create("dragon", (a, b) -> 0);
    public static final TicketType<ChunkPos> PLAYER = create("player", BY_CHUNK);
    public static final TicketType<ChunkPos> FORCED = create("forced", BY_CHUNK);
    public static final TicketType<BlockPos> PORTAL = create("portal", Comparator.comparingLong(BlockPos::asLong), 300);
    public static final TicketType<Integer> POST_TELEPORT = create("post_teleport", Integer::compareTo, 5);
    public static final TicketType<ChunkPos> UNKNOWN = create("unknown", BY_CHUNK, 1);

    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    /** A type whose tickets time out after this many ticks of the distance manager (0: never). */
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public Comparator<T> getComparator() {
        return comparator;
    }

    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
