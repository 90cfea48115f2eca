package com.brinemex.serverwarashi.common.modules.performance.sampling;

/**
 * The kind of tick work a sample or report entry belongs to. The ordinal is the wire form
 * (PerfReportCodec), so constants are only ever appended.
 */
public enum TickType {
    CHUNK,
    ENTITY,
    BLOCK_ENTITY,
    TASK,
    HANDLER
}
