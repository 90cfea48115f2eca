// Stand-in for the client's start: loads the mod as NeoForge would on a client (client configs from
// <world folder>/config, client setup, shader registration), starts the integrated server on the world file (server
// configs from <world folder>/serverconfig) with the local player (an op unless the world file names them), joins
// it and ticks the client at 20 TPS on the main thread while the server ticks on its own thread. Each console line
// is a chat command ("/warashi perf open") or one of the input actions "help" lists; one runs per client tick.
// Usage: ClientMain <world.json> [--xaero] [--name NAME] [--folder DIR]
package standin.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import standin.ModLoader;
import standin.server.WorldFile;
import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/**
 * Drives a headless client and its integrated server from a world JSON file instead of a save,
 * turning console lines into commands and screen input. The game renders frames as fast as it can
 * between ticks at 20 per second, but run draws exactly one frame per client tick. It also
 * performs at most one queued line per tick, and only once any wait count has run out.
 */
public final class ClientMain {
    private static final long TICK_NANOS = 50_000_000L;
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("escape", 256), Map.entry("enter", 257),
            Map.entry("down", 264), Map.entry("up", 265), Map.entry("page_up", 266), Map.entry("page_down", 267),
            Map.entry("home", 268), Map.entry("end", 269));
    private static final String HELP = """
            Console: a line starting with / is a chat command; otherwise an input action (GUI coordinates):
              map                 open the world map (needs --xaero)
              click X Y           left click at X Y          rclick X Y   right click at X Y
              choose N            choose entry N of the open map right-click menu
              move X Y            move the mouse to X Y (hover)
              scroll X Y AMOUNT   turn the mouse wheel at X Y (positive: up)
              key NAME|CODE       press a key (escape, up, down, page_up, page_down, home, end, enter, or a GLFW code)
              close               close the current screen
              wait N              wait N client ticks before the next line
              screenshot FILE     save the current screen as a PNG (prints the tooltip shown, if any)
              draws               list the vertex buffer and instanced draws of the last frame
              quit                leave the world and stop""";
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private final boolean xaero;
    private final MapProcessor mapProcessor = new MapProcessor();
    private int mouseX;
    private int mouseY;
    private int waitTicks;
    private boolean quit;

    private ClientMain(Minecraft minecraft, ClientPacketListener connection, boolean xaero) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.xaero = xaero;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length < 1) {
            System.err.println("Usage: ClientMain <world.json> [--xaero] [--name NAME] [--folder DIR]");
            System.exit(2);
        }
        Path worldFile = Path.of(args[0]);
        String name = "Dev";
        Path folder = null;
        boolean xaero = false;
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--xaero" -> xaero = true;
                case "--name" -> name = args[++i];
                case "--folder" -> folder = Path.of(args[++i]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (folder == null) {
            String file = worldFile.getFileName().toString();
            folder = worldFile.resolveSibling(file.endsWith(".json") ? file.substring(0, file.length() - 5) : file + ".world");
        }
        ClientMain client = start(worldFile, folder, name, xaero, true);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> readConsole(lines), "Client console handler");
        console.setDaemon(true);
        console.start();
        System.out.println("Client ready; type help for the console's actions.");
        client.run(lines);
        System.exit(0);
    }

    /**
     * A client joined to a freshly started integrated server on the world file. The server ticks on its own thread,
     * or with serverThread false on the caller's, which then ticks both (IntegratedServer.tickServer and
     * runAllTasks, Minecraft.tick), as a test does.
     */
    public static ClientMain start(Path worldFile, Path folder, String name, boolean xaero, boolean serverThread)
            throws IOException {
        Minecraft minecraft = new Minecraft(new Window(1280, 720, 2.0));
        if (xaero) {
            LoadingModList.get().addMod("xaeroworldmap");
        }
        ModLoader.load(Dist.CLIENT);
        NetworkRegistry.setup();
        // Client configs are read from the world folder's config directory here, whereas NeoForge
        // keeps client configs in the game directory, shared by all worlds.
        ModLoader.loadConfigs(ModConfig.Type.CLIENT, folder.resolve("config"));
        ModLoader.postModBus(new FMLClientSetupEvent());
        try {
            ModLoader.postModBus(new RegisterShadersEvent(ResourceProvider.fromClassLoader(ClientMain.class.getClassLoader())));
        } catch (Throwable failure) {
            System.err.println("Shader registration failed: " + failure);
        }

        WorldFile world = WorldFile.read(worldFile);
        IntegratedServer server = new IntegratedServer(minecraft, folder, world.viewDistance(), world.simulationDistance());
        ModLoader.loadConfigs(ModConfig.Type.SERVER, folder.resolve("serverconfig"));
        server.loadCommands();
        world.load(server);
        ServerPlayer serverPlayer = server.getPlayerList().getPlayers().stream()
                .filter(online -> online.getGameProfile().getName().equals(name)).findFirst().orElse(null);
        if (serverPlayer == null) {
            GameProfile profile = new GameProfile(
                    UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
            // A player the world file does not name is made an operator at level 4 without
            // checking any cheat setting, so every command can be tried from the console.
            server.getPlayerList().op(profile, 4);
            ServerLevel level = server.overworld();
            serverPlayer = new ServerPlayer(server, level, profile);
            BlockPos spawn = level.getSharedSpawnPos();
            serverPlayer.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
            server.getPlayerList().placeNewPlayer(new Connection(true), serverPlayer);
        }
        ClientLevel level = new ClientLevel(server, serverPlayer.level().dimension());
        LocalPlayer player = new LocalPlayer(minecraft, level, serverPlayer.getGameProfile());
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        ClientPacketListener connection = new ClientPacketListener(minecraft, server, serverPlayer.connection);
        minecraft.joinWorld(server, connection, level, player);
        serverPlayer.connection.getConnection().attachClient(connection);
        if (serverThread) {
            new Thread(server::runServer, "Server thread").start();
        } else {
            // With serverThread false, only this one server tick runs here, since runServer is
            // never started; every further tick is up to the caller.
            server.tickServer(() -> true);
        }
        connection.handleCommands();
        level.tick();
        return new ClientMain(minecraft, connection, xaero);
    }

    private void run(BlockingQueue<String> lines) {
        long next = System.nanoTime();
        Screen shown = null;
        while (!quit) {
            minecraft.tick();
            VertexBuffer.clearRecentDraws();
            GlContext.clearRecentInstancedDraws();
            minecraft.renderFrame(mouseX, mouseY, 0.0F);
            if (minecraft.screen != shown) {
                shown = minecraft.screen;
                System.out.println("[SCREEN] " + (shown == null ? "none" : shown.getClass().getSimpleName()));
            }
            if (waitTicks > 0) {
                waitTicks--;
            } else {
                String line = lines.poll();
                if (line != null) {
                    perform(line.trim());
                }
            }
            // The loop also ends once the integrated server is gone or no longer running, so the
            // client never outlives it.
            if (minecraft.getSingleplayerServer() == null || !minecraft.getSingleplayerServer().isRunning()) {
                quit = true;
            }
            next += TICK_NANOS;
            // Deadlines advance by a fixed 50 ms from the first tick, so a slow tick is followed
            // by shorter waits until the schedule catches up. A wait of 0 returns at once.
            LockSupport.parkNanos(Math.max(0L, next - System.nanoTime()));
        }
        minecraft.disconnect();
    }

    private void perform(String line) {
        if (line.isEmpty()) {
            return;
        }
        if (line.startsWith("/")) {
            connection.sendCommand(line.substring(1));
            return;
        }
        String[] words = line.split("\\s+");
        Screen screen = minecraft.screen;
        try {
            switch (words[0]) {
                case "help" -> System.out.println(HELP);
                case "map" -> {
                    if (!xaero) {
                        System.out.println("The world map needs the client started with --xaero");
                    } else {
                        minecraft.setScreen(new GuiMap(screen, mapProcessor, minecraft.player));
                    }
                }
                case "click", "rclick" -> {
                    move(words);
                    boolean handled = screen != null && screen.mouseClicked(mouseX, mouseY, words[0].equals("click") ? 0 : 1);
                    System.out.println(words[0] + " " + mouseX + " " + mouseY + (handled ? ": handled" : ": not handled"));
                    if (minecraft.screen instanceof GuiMap map) {
                        List<RightClickOption> menu = map.openMenu();
                        for (int i = 0; i < menu.size(); i++) {
                            System.out.println("  menu " + i + ": " + menu.get(i).getDisplayName()
                                    + (menu.get(i).isActive() ? "" : " (inactive)"));
                        }
                    }
                }
                case "choose" -> {
                    int[] at = screen instanceof GuiMap map ? map.menuEntryPosition(Integer.parseInt(words[1])) : null;
                    if (at == null) {
                        System.out.println("No open map menu with entry " + words[1]);
                    } else {
                        mouseX = at[0];
                        mouseY = at[1];
                        screen.mouseClicked(mouseX, mouseY, 0);
                    }
                }
                case "move", "hover" -> move(words);
                case "scroll" -> {
                    move(words);
                    if (screen != null) {
                        screen.mouseScrolled(mouseX, mouseY, 0.0, Double.parseDouble(words[3]));
                    }
                }
                case "key" -> {
                    Integer code = KEYS.get(words[1].toLowerCase());
                    int key = code != null ? code : Integer.parseInt(words[1]);
                    if (screen != null) {
                        screen.keyPressed(key, 0, 0);
                    }
                }
                case "close" -> {
                    if (screen != null) {
                        screen.onClose();
                    }
                }
                case "wait" -> waitTicks = Integer.parseInt(words[1]);
                case "screenshot" -> screenshot(words[1]);
                case "draws" -> printDraws();
                case "quit" -> quit = true;
                default -> System.out.println("Unknown action " + words[0] + "; type help");
            }
        } catch (RuntimeException | IOException failure) {
            System.out.println("Action failed: " + line + ": " + failure);
        }
    }

    private void move(String[] words) {
        mouseX = Integer.parseInt(words[1]);
        mouseY = Integer.parseInt(words[2]);
    }

    private void screenshot(String file) throws IOException {
        GuiGraphics frame = minecraft.renderFrame(mouseX, mouseY, 0.0F);
        File target = new File(file);
        if (target.getAbsoluteFile().getParentFile() != null) {
            target.getAbsoluteFile().getParentFile().mkdirs();
        }
        ImageIO.write(frame.image(), "png", target);
        System.out.println("Saved " + target.getAbsolutePath());
        if (!frame.lastTooltip().isEmpty()) {
            System.out.println("Tooltip: " + String.join(" | ", frame.lastTooltip()));
        }
    }

    private static void printDraws() {
        List<VertexBuffer.Draw> draws = VertexBuffer.recentDraws();
        System.out.println(draws.size() + " draws in the last frame");
        for (VertexBuffer.Draw draw : draws) {
            System.out.println("  " + draw.shader() + ": " + draw.vertexCount() + " vertices, uniforms " + draw.uniforms()
                    .entrySet().stream().filter(e -> e.getValue().size() <= 4).toList());
            MeshData mesh = draw.mesh();
            List<MeshData.Vertex> vertices = mesh == null ? List.of() : mesh.vertices();
            for (int i = 0; i + 3 < vertices.size(); i += 4) {
                MeshData.Vertex v = vertices.get(i);
                System.out.printf("    quad at %.1f, %.1f colour %08X%n", v.x(), v.y(), v.color());
            }
        }
        List<GlContext.InstancedDraw> instanced = GlContext.recentInstancedDraws();
        System.out.println(instanced.size() + " instanced draws in the last frame");
        List<float[]> shown = new ArrayList<>();
        for (GlContext.InstancedDraw draw : instanced) {
            System.out.println("  " + draw.shader() + ": " + draw.instances() + " instances of " + draw.vertices()
                    + " vertices, uniforms " + draw.uniforms().entrySet().stream().filter(e -> e.getValue().size() == 1).toList());
            draw.bufferTextures().forEach((sampler, floats) -> {
                // The same texels are listed once, at the first draw that reads them.
                if (shown.stream().anyMatch(listed -> Arrays.equals(listed, floats))) {
                    System.out.println("    " + sampler + ": " + floats.length / 4 + " texels as listed above");
                    return;
                }
                shown.add(floats);
                for (int i = 0; i + 3 < floats.length; i += 4) {
                    System.out.printf("    %s texel %d: %.3f, %.3f, %.3f, %.3f%n", sampler, i / 4,
                            floats[i], floats[i + 1], floats[i + 2], floats[i + 3]);
                }
            });
        }
        System.out.println(GlContext.objectNames().size() + " GL buffers, textures and vertex arrays exist");
    }

    private static void readConsole(BlockingQueue<String> lines) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            System.err.println("Exception handling console input: " + e);
        }
        // End of input, or a read failure, queues quit, so the client leaves the world once stdin
        // closes.
        lines.add("quit");
    }
}
