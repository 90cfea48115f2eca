package com.brinemex.serverwarashi.client.screen;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;

import java.util.Objects;
import java.util.Optional;

/**
 * A renderer-neutral view of one profiler report row.
 *
 * <p>The record makes the row grammar explicit: textual content (label + coordinate) answers
 * which entity the row identifies; auxiliary cells belong to their owner categories; the metric is
 * either present or explicitly absent; display capabilities are widget-neutral meaning values.
 */
record PerfReportRow(String key, PerfReportRow.Content content, PerfReportRow.Display display) {
    /**
     * NoMetric returns this zero metric, so metric() on a summary row never yields null. Use
     * showsMetric() to tell the two apart.
     */
    private static final PerfReportData.Metric EMPTY_METRIC = new PerfReportData.Metric(0D, 0D, 0L);

    PerfReportRow {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(display, "display");
    }

    /** Builds a metric row. */
    static PerfReportRow metric(String key, Content content, MetricOptions options) {
        return new PerfReportRow(key, content, new Display(
                options.auxiliary(), new MetricValue(options.metric()), options.presentation()));
    }

    /** Builds a summary row without a metric value. */
    static PerfReportRow summary(String key, Content content, SummaryOptions options) {
        return new PerfReportRow(key, content, new Display(
                options.auxiliary(), NoMetric.INSTANCE, options.presentation()));
    }

    /**
     * No separator is inserted, so the prefix must carry any spacing it needs.
     */
    String label() { return content.labelPrefix() + content.coordinate(); }
    AuxiliaryCells auxiliary() { return display.auxiliary(); }
    PerfReportData.Metric metric() { return display.metric().value(); }
    /**
     * Summary rows return false here even though metric() still answers with zeros.
     */
    boolean showsMetric() { return display.metric() instanceof MetricValue; }
    Presentation presentation() { return display.presentation(); }
    Capabilities capabilities() { return presentation().capabilities(); }

    /** Row identity content: a label prefix and a coordinate or name. */
    record Content(String labelPrefix, String coordinate) {
        Content {
            Objects.requireNonNull(labelPrefix, "labelPrefix");
            Objects.requireNonNull(coordinate, "coordinate");
        }
    }

    record Display(AuxiliaryCells auxiliary, MetricContent metric, Presentation presentation) {}

    /** Named inputs for an ordinary metric row. */
    record MetricOptions(
            AuxiliaryCells auxiliary,
            PerfReportData.Metric metric,
            Presentation presentation) {}

    /** Named inputs for a row that deliberately has no metric column value. */
    record SummaryOptions(AuxiliaryCells auxiliary, Presentation presentation) {}

    /** Row content excluding text and metric: tree depth plus explicit display capabilities. */
    record Presentation(int depth, Capabilities capabilities) {
        /**
         * Depth is not range-checked here.
         */
        Presentation {
            Objects.requireNonNull(capabilities, "capabilities");
        }
    }

    /** Auxiliary cells; each owner category defines its own shape and the other cells stay empty. */
    sealed interface AuxiliaryCells
            permits ChunkCells, TickableCells, OwnerCells {
        /**
         * Every cell type answers every accessor. Cells an owner category does not define read as
         * 0, an empty string or Optional.empty().
         */
        default int entityCount() { return 0; }
        default int blockEntityCount() { return 0; }
        default int chunkCount() { return 0; }
        default String type() { return ""; }
        default Optional<PlayerStatus> playerStatus() { return Optional.empty(); }
    }

    /** Cells owned by a chunk row: only chunk facts can exist here. */
    record ChunkCells(int entityCount, int blockEntityCount) implements AuxiliaryCells {}

    /** Cells owned by a tickable row: only tickable facts can exist here. */
    record TickableCells(String type) implements AuxiliaryCells {}

    /** Cells owned by a group row; player status is optional. */
    record OwnerCells(int chunkCount, Optional<PlayerStatus> playerStatus) implements AuxiliaryCells {
        OwnerCells {
            // An absent player status must be Optional.empty(), not null.
            Objects.requireNonNull(playerStatus, "playerStatus");
        }
    }

    /** Player online state and last login time. */
    record PlayerStatus(boolean online, long lastLoginEpochMillis) {}

    /** A row may carry a concrete metric or deliberately no metric value. */
    sealed interface MetricContent permits MetricValue, NoMetric {
        PerfReportData.Metric value();
    }

    /** Wraps the concrete runtime measurement. */
    record MetricValue(PerfReportData.Metric value) implements MetricContent {
        MetricValue {
            Objects.requireNonNull(value, "value");
        }
    }

    enum NoMetric implements MetricContent {
        INSTANCE;

        @Override public PerfReportData.Metric value() { return EMPTY_METRIC; }
    }

    /**
     * Optional behaviors that the row exposes.
     *
     * <p>Builders never mutate this value; they return a new one or this unchanged value.
     */
    record Capabilities(Optional<Expansion> expansion,
                        Optional<CoordinateAction> coordinateAction,
                        Optional<LabelTooltip> labelTooltip,
                        Optional<LabelAction> labelAction) {
        /**
         * One shared instance is enough because the with methods never change it; they always
         * build a new record.
         */
        private static final Capabilities NONE =
                new Capabilities(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());

        Capabilities {
            Objects.requireNonNull(expansion, "expansion");
            Objects.requireNonNull(coordinateAction, "coordinateAction");
            Objects.requireNonNull(labelTooltip, "labelTooltip");
            Objects.requireNonNull(labelAction, "labelAction");
        }

        static Capabilities none() { return NONE; }

        /**
         * Replaces any existing expansion. The other three capabilities are carried over.
         */
        Capabilities withExpansion(String key, boolean expanded) {
            return new Capabilities(Optional.of(new Expansion(key, expanded)),
                    coordinateAction, labelTooltip, labelAction);
        }

        Capabilities withCoordinateAction(String command) {
            // A null command returns this same instance unchanged. The tooltip method below treats
            // a null text the same way.
            return command == null ? this : new Capabilities(expansion,
                    Optional.of(new CoordinateAction(command)), labelTooltip, labelAction);
        }

        Capabilities withLabelTooltip(String text) {
            return text == null ? this : new Capabilities(expansion, coordinateAction,
                    Optional.of(new LabelTooltip(text)), labelAction);
        }

        Capabilities withLabelAction() {
            return new Capabilities(expansion, coordinateAction, labelTooltip,
                    Optional.of(new LabelAction()));
        }
    }

    /** Expansion key and state of an expandable row. */
    record Expansion(String key, boolean expanded) {}

    /** Command attached to the coordinate cell. */
    record CoordinateAction(String command) {}

    /** Tooltip text shown on the label. */
    record LabelTooltip(String text) {}

    /** Marks the label cell as actionable without imposing its visual form. */
    record LabelAction() {}
}
