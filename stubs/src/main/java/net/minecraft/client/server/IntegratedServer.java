// Stand-in for Minecraft's IntegratedServer: the single-player server in the client's process. Each tick it
// follows the client's pause: while the client is paused it skips the world tick (queued tasks still run).
package net.minecraft.client.server;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;
    private volatile boolean paused;

    public IntegratedServer(Minecraft minecraft, Path worldFolder, int viewDistance, int simulationDistance) {
        super(worldFolder, viewDistance, simulationDistance);
        this.minecraft = minecraft;
    }

    @Override
    public void tickServer(BooleanSupplier hasTimeLeft) {
        paused = minecraft.isPaused();
        if (!paused) {
            super.tickServer(hasTimeLeft);
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isSingleplayer() {
        return true;
    }

    @Override
    public boolean isDedicatedServer() {
        return false;
    }
}
