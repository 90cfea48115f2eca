package com.brinemex.serverwarashi;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import standin.client.ClientMain;
import standin.server.DedicatedServerMain;

/**
 * The stand-in server and client of the tests: started on a world file in the test's folder (world folder
 * {@code <dir>/world}), ticked on the test thread, and a console that keeps its feedback.
 */
public final class TestServer {
    private TestServer() {
    }

    /** Writes the world file as {@code <dir>/world.json}. */
    public static Path worldFile(Path dir, String world) throws IOException {
        return Files.writeString(dir.resolve("world.json"), world);
    }

    /** A dedicated server on the world, not ticked yet. */
    public static MinecraftServer start(Path dir, String world) throws IOException {
        return DedicatedServerMain.create(worldFile(dir, world), dir.resolve("world"));
    }

    /** The client joined as the op "Dev" at the spawn, its integrated server ticked by {@link #tick(Minecraft, int)}. */
    public static Minecraft startClient(Path dir, String world) throws IOException {
        ClientMain.start(worldFile(dir, world), dir.resolve("world"), "Dev", false, false);
        return Minecraft.getInstance();
    }

    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
        }
    }

    /** Each tick: the integrated server, the tasks handed to it, then the client. */
    public static void tick(Minecraft minecraft, int ticks) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
            server.runAllTasks();
            minecraft.tick();
        }
    }

    /** Ticks until the condition holds, at most 30 s; sampling runs on its own threads, so this may take some ticks. */
    public static void tickUntil(Runnable tick, BooleanSupplier condition, String what) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            tick.run();
            LockSupport.parkNanos(2_000_000L);
        }
    }

    public static ServerPlayer player(MinecraftServer server, String name) {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.getGameProfile().getName().equals(name))
                .findFirst().orElseThrow();
    }

    /** Runs a line as the server console (permission level 4), keeping its feedback in the given list. */
    public static void console(MinecraftServer server, List<String> feedback, String line) {
        CommandSource source = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                feedback.add(message.getString());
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
                return false;
            }
        };
        server.getCommands().performPrefixedCommand(new CommandSourceStack(source, Vec3.ZERO, server.overworld(), 4,
                "Server", Component.literal("Server"), server, null), line);
    }
}
