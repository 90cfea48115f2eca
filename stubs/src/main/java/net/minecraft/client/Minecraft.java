// Stand-in for Minecraft's client: the instance with its window, font, clipboard, in-game gui and current screen;
// the level, player and connection of the single-player world it joined; a queue of tasks handed to the client
// thread; a tick (pause, screen, connection and level, then NeoForge's ClientTickEvent.Post) and a frame (the
// level's render stages as NeoForge events, then the screen painted into a GuiGraphics image).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public class Minecraft implements Executor {
    private static Minecraft instance;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Gui gui = new Gui();
    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    private final Window window;
    private final Thread gameThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private volatile boolean pause;

    /** Made on the thread that runs the client; that thread renders and runs the queued tasks. */
    public Minecraft(Window window) {
        this.window = window;
        this.gameThread = Thread.currentThread();
        RenderSystem.initRenderThread();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean isPaused() {
        return pause;
    }

    /** Enters the single-player world: the integrated server, the connection to it, the level and player. */
    public void joinWorld(IntegratedServer server, ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.singleplayerServer = server;
        this.connection = connection;
        this.level = level;
        this.player = player;
    }

    /** Leaves the world: NeoForge's logging-out event, then the screen, level and player go and the server stops. */
    public void disconnect() {
        if (connection != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        }
        setScreen(null);
        connection = null;
        level = null;
        player = null;
        if (singleplayerServer != null) {
            singleplayerServer.halt(true);
            singleplayerServer = null;
        }
    }

    /** Runs the task now on the client thread, else queues it for the client thread's next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runAllTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    /** One client tick: queued tasks, the pause state, the screen, the connection and level, then the tick event. */
    public void tick() {
        runAllTasks();
        pause = singleplayerServer != null && screen != null && screen.isPauseScreen();
        if (screen != null) {
            screen.tick();
        }
        if (connection != null) {
            connection.tick();
        }
        if (level != null) {
            level.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public void setScreen(Screen next) {
        Screen previous = screen;
        screen = next;
        if (previous != null) {
            previous.removed();
        }
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /**
     * One frame: with a level, each render stage event from the player's eyes; then the current screen, with the
     * mouse at the given GUI position, painted into a new image.
     */
    public GuiGraphics renderFrame(int mouseX, int mouseY, float partialTick) {
        if (level != null && player != null) {
            Camera camera = new Camera(player, new Vec3(player.getX(), player.getY() + 1.62, player.getZ()), false);
            Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70),
                    (float) window.getWidth() / window.getHeight(), 0.05F, 512.0F);
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.ORDER) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, camera, runsNormally -> partialTick,
                        new Matrix4f(), projection));
            }
        }
        int width = window.getGuiScaledWidth();
        int height = window.getGuiScaledHeight();
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, width, height, 0, 1000, 21000));
        RenderSystem.getModelViewMatrix().identity().translate(0, 0, -11000);
        GuiGraphics graphics = new GuiGraphics(width, height, window.getGuiScale());
        graphics.fill(0, 0, width, height, 0xFF000000);
        if (screen != null) {
            screen.render(graphics, mouseX, mouseY, partialTick);
        }
        return graphics;
    }
}
