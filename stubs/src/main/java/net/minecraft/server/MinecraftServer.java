// Stand-in for Minecraft's MinecraftServer: its levels, players and commands, and the 20 TPS loop. tickServer
// posts NeoForge's server tick events around tickChildren (each level's tick between the level tick events) and
// records the tick's time; tasks handed to execute() from other threads run on the server thread between ticks.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import org.slf4j.Logger;

public abstract class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final long TICK_NANOS = 50_000_000L;
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {
    };
    private final Queue<TickTask> pendingRunnables = new ConcurrentLinkedQueue<>();
    private final long[] tickTimesNanos = new long[100];
    private Commands commands;
    private int tickCount;
    private volatile long nextTickTimeNanos;
    private volatile boolean running = true;
    private volatile Thread serverThread;
    private boolean stopped;

    protected MinecraftServer(Path worldFolder, int viewDistance, int simulationDistance) {
        this.worldFolder = worldFolder;
        this.playerList = new PlayerList(this, viewDistance, simulationDistance);
    }

    /** Creates the levels; each keeps its saved data under the world folder as vanilla lays it out. */
    public void createLevels(Collection<ResourceKey<Level>> dimensions) {
        for (ResourceKey<Level> dimension : dimensions) {
            Path folder = dimension == Level.OVERWORLD ? worldFolder
                    : worldFolder.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
            File data = folder.resolve("data").toFile();
            levels.put(dimension, new ServerLevel(this, dimension, data, playerList.getViewDistance(), playerList.getSimulationDistance()));
        }
    }

    /** Builds the command dispatcher; NeoForge's RegisterCommandsEvent fills it. */
    public void loadCommands() {
        commands = new Commands();
    }

    public Path getWorldPath() {
        return worldFolder;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public Commands getCommands() {
        return commands;
    }

    public HolderLookup.Provider registryAccess() {
        return registries;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isSingleplayer() {
        return false;
    }

    public abstract boolean isDedicatedServer();

    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile);
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        Vec3 spawn = level == null ? Vec3.ZERO
                : new Vec3(level.getSharedSpawnPos().getX(), level.getSharedSpawnPos().getY(), level.getSharedSpawnPos().getZ());
        return new CommandSourceStack(this, spawn, level, 4, "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    // The server thread's event loop.

    /** Runs the task now on the server thread, else queues it for the server thread. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            pendingRunnables.add(new TickTask(tickCount, task));
        }
    }

    /** When the tick in progress should have ended (the next tick's start). */
    public long getNextTickTime() {
        return nextTickTimeNanos;
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs a world's loading with this thread as the server thread (vanilla loads its levels there), before any loop. */
    public void loadOnThisThread(Runnable load) {
        Thread previous = serverThread;
        serverThread = Thread.currentThread();
        try {
            load.run();
        } finally {
            serverThread = previous;
        }
    }

    public void runAllTasks() {
        TickTask task;
        while ((task = pendingRunnables.poll()) != null) {
            doRunTask(task);
        }
    }

    protected void doRunTask(TickTask task) {
        task.run();
    }

    /** Starts what the server runs beside its loop (a dedicated server's watchdog); false ends the run. */
    protected boolean initServer() {
        return true;
    }

    /** Ticks at 20 TPS until halted, running queued tasks while waiting; then stops. */
    public void runServer() {
        serverThread = Thread.currentThread();
        nextTickTimeNanos = System.nanoTime();
        try {
            if (!initServer()) {
                return;
            }
            while (running) {
                long now = System.nanoTime();
                if (now - nextTickTimeNanos > 2_000_000_000L) {
                    LOGGER.warn("Can't keep up! Running {} ms behind", (now - nextTickTimeNanos) / 1_000_000L);
                    nextTickTimeNanos = now;
                }
                nextTickTimeNanos += TICK_NANOS;
                tickServer(this::haveTime);
                waitUntilNextTick();
            }
        } finally {
            stopServer();
        }
    }

    private boolean haveTime() {
        return System.nanoTime() < nextTickTimeNanos;
    }

    private void waitUntilNextTick() {
        runAllTasks();
        while (running && haveTime()) {
            LockSupport.parkNanos(Math.min(nextTickTimeNanos - System.nanoTime(), 1_000_000L));
            runAllTasks();
        }
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        if (serverThread == null) {
            serverThread = Thread.currentThread();
        }
        long start = System.nanoTime();
        tickCount++;
        EventHooks.fireServerTickPre(hasTimeLeft, this);
        tickChildren(hasTimeLeft);
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
        EventHooks.fireServerTickPost(hasTimeLeft, this);
    }

    public void tickChildren(BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : getAllLevels()) {
            EventHooks.fireLevelTickPre(level, hasTimeLeft);
            level.tick(hasTimeLeft);
            EventHooks.fireLevelTickPost(level, hasTimeLeft);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Asks the loop to stop; with waitForServer, waits until the server thread has stopped. */
    public void halt(boolean waitForServer) {
        running = false;
        Thread thread = serverThread;
        if (waitForServer && thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Disconnects the players, drops the tickets, saves each level's data and posts ServerStoppedEvent (once). */
    public void stopServer() {
        if (stopped) {
            return;
        }
        stopped = true;
        running = false;
        LOGGER.info("Stopping server");
        playerList.removeAll();
        for (ServerLevel level : getAllLevels()) {
            level.getChunkSource().removeTicketsOnClosing();
            level.getChunkSource().runDistanceManagerUpdates();
            level.getDataStorage().save();
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
