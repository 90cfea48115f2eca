/*
 * Turns epoch-millisecond timestamps into localized status text: the session line with its sample
 * count, a player's online or last-seen state, and a relative age. Relative ages fall into four
 * buckets (just now, minutes, hours, days), and each bucket maps to its own translation key.
 */
package com.brinemex.serverwarashi.client.screen;

import com.brinemex.serverwarashi.common.modules.performance.report.PerfReportData;

import java.util.Locale;

import net.minecraft.network.chat.Component;

final class PerfTimeText {
  private static final long MINUTE_MILLIS = 60_000L;
  private static final long HOUR_MILLIS = 60L * MINUTE_MILLIS;
  private static final long DAY_MILLIS = 24L * HOUR_MILLIS;

  private PerfTimeText() {
  }

  static Component session(PerfReportData report, boolean profiling,
                           long nowMillis) {
    Component time = profiling
        ? Component.translatable("screen.serverwarashi.profiler.status.running")
        : relative(report.generatedAtEpochMillis(), nowMillis,
        "screen.serverwarashi.profiler.status.no_sample");
    return Component.translatable("screen.serverwarashi.profiler.status.session",
        time, String.format(Locale.ROOT, "%,d", report.totalSamples()));
  }

  static Component player(boolean online, long lastLoginMillis, long nowMillis) {
    return online
        ? Component.translatable("screen.serverwarashi.profiler.status.online")
        : relative(lastLoginMillis, nowMillis,
        "screen.serverwarashi.profiler.status.unknown");
  }

  static Component relative(long timestampMillis, long nowMillis,
                            String missingKey) {
    // Zero or negative timestamps count as missing, and the caller-supplied key is shown in their
    // place.
    if (timestampMillis <= 0L) {
      return Component.translatable(missingKey);
    }
    // A timestamp ahead of now is clamped to age 0 and reads as "just now".
    long ageMillis = Math.max(0L, nowMillis - timestampMillis);
    if (ageMillis < MINUTE_MILLIS) {
      return Component.translatable(
          "screen.serverwarashi.profiler.time.just_now");
    }
    if (ageMillis < HOUR_MILLIS) {
      // Integer division floors the count, so 90 minutes is below a day and shows as 1 hour.
      return relative("minutes", ageMillis / MINUTE_MILLIS);
    }
    if (ageMillis < DAY_MILLIS) {
      return relative("hours", ageMillis / HOUR_MILLIS);
    }
    return relative("days", ageMillis / DAY_MILLIS);
  }

  /**
   * Builds the key from the unit, for example "screen.serverwarashi.profiler.time.hours_ago", and
   * passes the count as its argument.
   */
  private static Component relative(String unit, long value) {
    return Component.translatable(
        "screen.serverwarashi.profiler.time." + unit + "_ago", value);
  }
}
