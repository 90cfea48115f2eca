/*
 * Backend that samples a target thread's stack at a microsecond interval and pushes each sample
 * into a sink.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

import java.util.function.Consumer;

interface AsyncStackSampler {
    void start(Thread target, int intervalMicros, Consumer<AsyncStackSample> sink);

    void stop();

    String backendName();

    String degradationReason();

    long settlingNanos();
}
