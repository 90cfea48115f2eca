// Stand-in for Minecraft's client: the instance with its window, font, clipboard and current screen, a task queue
// for work handed to the client thread, and a frame that paints the screen into a GuiGraphics image.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public Screen screen;
    private final Window window;
    private final Thread gameThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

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

    /** Runs the task now on the client thread, else queues it for the client thread's next tick. */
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

    /** Paints the current screen, with the mouse at the given GUI position, into a new image. */
    public GuiGraphics renderFrame(int mouseX, int mouseY, float partialTick) {
        int width = window.getGuiScaledWidth();
        int height = window.getGuiScaledHeight();
        RenderSystem.setProjectionMatrix(new org.joml.Matrix4f().setOrtho(0, width, height, 0, 1000, 21000));
        RenderSystem.getModelViewMatrix().identity().translate(0, 0, -11000);
        GuiGraphics graphics = new GuiGraphics(width, height, window.getGuiScale());
        graphics.fill(0, 0, width, height, 0xFF000000);
        if (screen != null) {
            screen.render(graphics, mouseX, mouseY, partialTick);
        }
        return graphics;
    }
}
