// Stand-in for Minecraft's chunk Ticket (with NeoForge's forceTicks): a type, a level and a key, ordered by level.
package net.minecraft.server.level;

import java.util.Objects;

public final class Ticket<T> implements Comparable<Ticket<?>> {
    private final TicketType<T> type;
    private final int ticketLevel;
    private final T key;
    private final boolean forceTicks;
    private long createdTick;

    Ticket(TicketType<T> type, int ticketLevel, T key) {
        this(type, ticketLevel, key, false);
    }

    Ticket(TicketType<T> type, int ticketLevel, T key, boolean forceTicks) {
        this.type = type;
        this.ticketLevel = ticketLevel;
        this.key = key;
        this.forceTicks = forceTicks;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(Ticket<?> other) {
        int byLevel = Integer.compare(ticketLevel, other.ticketLevel);
        if (byLevel != 0) {
            return byLevel;
        }
        // Types of equal level are ordered by name here, with the identity hash only as a
        // tie-break; vanilla orders them by identity hash alone.
        if (type != other.type) {
            int byName = type.toString().compareTo(other.type.toString());
            return byName != 0 ? byName : Integer.compare(System.identityHashCode(type), System.identityHashCode(other.type));
        }
        int byKey = type.getComparator().compare(key, (T) other.key);
        return byKey != 0 ? byKey : Boolean.compare(forceTicks, other.forceTicks);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Ticket<?> ticket && type == ticket.type && ticketLevel == ticket.ticketLevel
                && forceTicks == ticket.forceTicks && Objects.equals(key, ticket.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, ticketLevel, key, forceTicks);
    }

    @Override
    public String toString() {
        return "Ticket[" + type + " " + ticketLevel + " (" + key + ")] at " + createdTick;
    }

    public TicketType<T> getType() {
        return type;
    }

    public int getTicketLevel() {
        return ticketLevel;
    }

    public boolean isForceTicks() {
        return forceTicks;
    }

    void setCreatedTick(long tick) {
        this.createdTick = tick;
    }

    boolean timedOut(long currentTick) {
        long timeout = type.timeout();
        return timeout != 0L && currentTick - createdTick > timeout;
    }
}
