/*
 * Measures analysis time from an injected nanosecond source and counts only the intervals spent in
 * RUNNING. start moves NEW to RUNNING. pause adds the open interval to the total, and resume opens
 * a new interval. stop adds any open interval and ends in STOPPED.
 */
package com.brinemex.serverwarashi.common.modules.performance.sampling;

import java.util.function.LongSupplier;

/**
 * Pausable clock for an analysis run.
 * Moves through NEW, RUNNING, PAUSED and STOPPED and only counts time spent running.
 */
final class AnalysisClock {
	enum State {
		NEW,
		RUNNING,
		PAUSED,
		STOPPED
	}

	private final LongSupplier nanoTime;
	private volatile State state = State.NEW;
	private long accumulatedNanos;
	private long runningSinceNanos;

	AnalysisClock(LongSupplier nanoTime) {
		this.nanoTime = nanoTime;
	}

	State state() {
		return this.state;
	}

	void start() {
		if (this.state != State.NEW) {
			throw new IllegalStateException("Analysis clock has already started");
		}
		this.runningSinceNanos = this.nanoTime.getAsLong();
		this.state = State.RUNNING;
	}

	boolean pause() {
		if (this.state != State.RUNNING) {
			return false;
		}
		// Example: start at 100 and pause at 250 give a total of 150; resume at 400, and
		// elapsedNanos at 450 returns 150 + 450 - 400 = 200.
		this.accumulatedNanos += this.nanoTime.getAsLong() - this.runningSinceNanos;
		this.state = State.PAUSED;
		return true;
	}

	boolean resume() {
		if (this.state != State.PAUSED) {
			return false;
		}
		this.runningSinceNanos = this.nanoTime.getAsLong();
		this.state = State.RUNNING;
		return true;
	}

	void stop() {
		// Stopping from NEW or PAUSED adds nothing, because no interval is open.
		if (this.state == State.RUNNING) {
			this.accumulatedNanos += this.nanoTime.getAsLong() - this.runningSinceNanos;
		}
		this.state = State.STOPPED;
	}

	long elapsedNanos() {
		if (this.state == State.RUNNING) {
			return this.accumulatedNanos + this.nanoTime.getAsLong() - this.runningSinceNanos;
		}
		return this.accumulatedNanos;
	}
}
