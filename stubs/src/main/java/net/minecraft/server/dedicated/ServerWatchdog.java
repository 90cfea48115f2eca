// Stand-in for Minecraft's ServerWatchdog: on its own daemon thread it notices a server tick running past the max
// tick time, saves a "Watching Server" crash report with the server thread's stack to the world folder's
// crash-reports, and stops the server (vanilla halts the JVM; the stand-in ends the server's run only).
package net.minecraft.server.dedicated;

import com.mojang.logging.LogUtils;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import net.minecraft.CrashReport;
import net.minecraft.util.ReportType;
import org.slf4j.Logger;

public class ServerWatchdog implements Runnable {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");
    private final DedicatedServer server;
    private final long maxTickTimeNanos;

    public ServerWatchdog(DedicatedServer server) {
        this.server = server;
        this.maxTickTimeNanos = server.getMaxTickLength() * 1_000_000L;
    }

    @Override
    public void run() {
        while (server.isRunning()) {
            long nextTickTime = server.getNextTickTime();
            long now = System.nanoTime();
            long late = now - nextTickTime;
            if (late > maxTickTimeNanos) {
                LOGGER.error("A single server tick took {} seconds (should be max {})",
                        String.format("%.2f", late / 1.0e9), String.format("%.2f", maxTickTimeNanos / 1.0e9));
                LOGGER.error("Considering it to be crashed, server will forcibly shutdown.");
                Thread serverThread = server.getRunningThread();
                Error error = new Error("Watchdog");
                error.setStackTrace(serverThread.getStackTrace());
                CrashReport report = new CrashReport("Watching Server", error);
                Path file = server.getWorldPath().resolve("crash-reports")
                        .resolve("crash-" + LocalDateTime.now().format(FILE_TIME) + "-server.txt");
                if (report.saveToFile(file, ReportType.CRASH)) {
                    LOGGER.error("This crash report has been saved to: {}", file.toAbsolutePath());
                } else {
                    LOGGER.error("We were unable to save this crash report to disk.");
                }
                server.halt(false);
                return;
            }
            try {
                Thread.sleep(Math.max(1L, (nextTickTime + maxTickTimeNanos - now) / 1_000_000L));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
