/*
 * Timestamped captured stack; a null stack becomes an empty array.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

record AsyncStackSample(long timestampNanos, StackTraceElement[] stack) {
    AsyncStackSample {
        stack = stack == null ? new StackTraceElement[0] : stack;
    }
}
