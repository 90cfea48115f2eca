// Stand-in for Minecraft's DedicatedServer: a server whose console lines are queued and run as commands each tick,
// and whose watchdog (ServerWatchdog, started before the loop when the max tick time is positive) stops a hung run.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    private final Queue<ConsoleInput> consoleInput = new ConcurrentLinkedQueue<>();
    private final long maxTickTime;

    /** maxTickTime: the server property max-tick-time, in milliseconds (vanilla's default 60000; 0 or less: no watchdog). */
    public DedicatedServer(Path worldFolder, int viewDistance, int simulationDistance, long maxTickTime) {
        super(worldFolder, viewDistance, simulationDistance);
        this.maxTickTime = maxTickTime;
    }

    @Override
    protected boolean initServer() {
        if (getMaxTickLength() > 0) {
            Thread watchdog = new Thread(new ServerWatchdog(this), "Server Watchdog");
            watchdog.setDaemon(true);
            watchdog.start();
        }
        return true;
    }

    public long getMaxTickLength() {
        return maxTickTime;
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }

    public void handleConsoleInput(String line, CommandSourceStack source) {
        consoleInput.add(new ConsoleInput(line, source));
    }

    public void handleConsoleInputs() {
        ConsoleInput input;
        while ((input = consoleInput.poll()) != null) {
            getCommands().performPrefixedCommand(input.source(), input.line());
        }
    }

    @Override
    public void tickChildren(BooleanSupplier hasTimeLeft) {
        super.tickChildren(hasTimeLeft);
        handleConsoleInputs();
    }

    private record ConsoleInput(String line, CommandSourceStack source) {
    }
}
