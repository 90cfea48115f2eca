// Stand-in for Minecraft's DedicatedServer: a server whose console lines are queued and run as commands each tick.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    private final Queue<ConsoleInput> consoleInput = new ConcurrentLinkedQueue<>();

    public DedicatedServer(Path worldFolder, int viewDistance, int simulationDistance) {
        super(worldFolder, viewDistance, simulationDistance);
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
