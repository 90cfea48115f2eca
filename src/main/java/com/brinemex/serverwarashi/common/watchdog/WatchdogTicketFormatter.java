/*
 * Renders per-dimension owner data as plain text for the crash report. Each dimension starts with
 * a "Dimension:" line. It is followed either by a failure message naming the exception class, or
 * by a "Running ticket owners:" header and one "- name@(x, y, z) (chunks=…, BE=…, E=…)" line per
 * owner. Dimensions are separated by a single newline, and an empty list yields a fixed message.
 */
package com.brinemex.serverwarashi.common.watchdog;

import java.util.List;

public final class WatchdogTicketFormatter {
    private static final String NO_ACTIVE_OWNERS = "No active ticket owners.";

    private WatchdogTicketFormatter() {}

    public static String format(List<Dimension> dimensions) {
        if (dimensions.isEmpty()) {
            return "No server dimensions available.";
        }

        StringBuilder builder = new StringBuilder();
        for (Dimension dimension : dimensions) {
            // The newline goes only between dimensions, so the output has no leading or trailing
            // newline.
            if (!builder.isEmpty()) {
                builder.append('\n');
            }
            appendDimension(builder, dimension);
        }
        return builder.toString();
    }

    private static void appendDimension(StringBuilder builder, Dimension dimension) {
        builder.append("Dimension: ").append(dimension.name()).append('\n');
        // A non-null error takes precedence, and no owners are printed for that dimension.
        if (dimension.error() != null) {
            builder.append("Failed to collect active ticket owners: ").append(dimension.error());
            return;
        }

        builder.append("Running ticket owners:");
        if (dimension.owners().isEmpty()) {
            builder.append('\n').append(NO_ACTIVE_OWNERS);
        } else {
            dimension.owners().forEach(owner -> appendOwner(builder, owner));
        }
    }

    private static void appendOwner(StringBuilder builder, Owner owner) {
        builder.append("\n- ").append(owner.name()).append('@');
        appendPosition(builder, owner.position());
        Counts counts = owner.counts();
        builder.append(" (chunks=").append(counts.chunks())
            .append(", BE=").append(counts.blockEntities())
            .append(", E=").append(counts.entities())
            .append(')');
    }

    private static void appendPosition(StringBuilder builder, Position position) {
        if (position == null) {
            // An owner without a representative position is printed with the literal text "null".
            builder.append("null");
            return;
        }
        builder.append('(')
            .append(position.x()).append(", ")
            .append(position.y()).append(", ")
            .append(position.z())
            .append(')');
    }

    public record Dimension(String name, List<Owner> owners, String error) {
        public Dimension {
            // List.copyOf protects the record from later changes to the caller's list and throws
            // if the list or any element is null.
            owners = List.copyOf(owners);
        }

        public static Dimension success(String name, List<Owner> owners) {
            return new Dimension(name, owners, null);
        }

        public static Dimension failure(String name, Exception exception) {
            // Only the exception's simple class name is kept. Its message and stack trace are
            // dropped.
            return new Dimension(name, List.of(), exception.getClass().getSimpleName());
        }
    }

    public record Owner(String name, Position position, Counts counts) {}

    public record Position(int x, int y, int z) {}

    public record Counts(int chunks, int blockEntities, int entities) {}
}
