// Stand-in for Xaero's world map screen: a top-down chunk map (loaded chunks of the client level in green, the
// chunk grid) centred on its camera, with the player's marker drawn by a texture blit; its camera, zoom (scale:
// screen pixels per block) and right-click state are private fields. The wheel zooms; a right click remembers the
// block and dimension under the mouse and opens the right-click menu that getRightClickOptions builds; a left click
// on an entry chooses it.
package xaero.map.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import xaero.map.MapProcessor;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/**
 * Converts between GUI and block coordinates with worldX/worldZ and screenX/screenY, which scale
 * offsets from the screen centre by the window's GUI scale and the zoom; at GUI scale 2 and zoom
 * 1, a point 10 GUI pixels right of centre is 20 blocks east of the camera. mouseClicked first
 * closes any open menu and runs the entry under the click, so a right click that misses the menu
 * then opens a new one. Xaero's World Map paints terrain from its own map data, but this stub only
 * fills the client level's loaded chunks, and its camera stays at the player's position when the
 * screen opened.
 */
public class GuiMap extends ScreenBase implements IRightClickableElement {
    private static final ResourceLocation PLAYER_MARKER = ResourceLocation.fromNamespaceAndPath("xaeroworldmap", "gui/player_marker.png");
    private static final int MENU_ROW = 12;
    private static final int MENU_WIDTH = 180;
    private final Entity player;
    private double cameraX;
    private double cameraZ;
    private double scale = 1.0;
    private MapProcessor mapProcessor;
    private int rightClickX;
    private int rightClickZ;
    private ResourceKey<Level> rightClickDim;
    private List<RightClickOption> menu;
    private int menuX;
    private int menuY;

    public GuiMap(Screen parent, MapProcessor mapProcessor, Entity player) {
        super(parent, Component.literal("World Map"));
        this.mapProcessor = mapProcessor;
        this.player = player;
        this.cameraX = player.getX();
        this.cameraZ = player.getZ();
    }

    @Override
    public void init() {
        menu = null;
    }

    public <T extends GuiEventListener & Renderable & NarratableEntry> T addButton(T widget) {
        return addRenderableWidget(widget);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawChunks(graphics);
        graphics.blit(PLAYER_MARKER, screenX(player.getX()) - 4, screenY(player.getZ()) - 4, 0, 0, 8, 8);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, "X: " + Mth.floor(worldX(mouseX)) + ", Z: " + Mth.floor(worldZ(mouseY)),
                4, height - 12, 0xFFFFFFFF, true);
        if (menu != null) {
            drawMenu(graphics, mouseX, mouseY);
        }
    }

    /** The map is painted here, so the screen's own background stays away. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    private void drawChunks(GuiGraphics graphics) {
        graphics.fill(0, 0, width, height, 0xFF1B1B1B);
        int minChunkX = Mth.floor(worldX(0)) >> 4;
        int maxChunkX = Mth.floor(worldX(width)) >> 4;
        int minChunkZ = Mth.floor(worldZ(0)) >> 4;
        int maxChunkZ = Mth.floor(worldZ(height)) >> 4;
        var level = minecraft.level;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                int x0 = screenX(chunkX << 4);
                int z0 = screenY(chunkZ << 4);
                int x1 = screenX((chunkX + 1) << 4);
                int z1 = screenY((chunkZ + 1) << 4);
                boolean loaded = level != null && level.hasChunkAt(new BlockPos(chunkX << 4, 0, chunkZ << 4));
                graphics.fill(x0, z0, x1, z1, loaded ? 0xFF3F6B35 : 0xFF2A2A2A);
                if (x1 - x0 >= 4) {
                    graphics.renderOutline(x0, z0, x1 - x0 + 1, z1 - z0 + 1, 0x40000000);
                }
            }
        }
    }

    private void drawMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.fill(menuX, menuY, menuX + MENU_WIDTH, menuY + menu.size() * MENU_ROW, 0xF0202020);
        graphics.renderOutline(menuX, menuY, MENU_WIDTH, menu.size() * MENU_ROW, 0xFFA0A0A0);
        for (int i = 0; i < menu.size(); i++) {
            RightClickOption option = menu.get(i);
            int y = menuY + i * MENU_ROW;
            if (option.isActive() && mouseX >= menuX && mouseX < menuX + MENU_WIDTH && mouseY >= y && mouseY < y + MENU_ROW) {
                graphics.fill(menuX + 1, y, menuX + MENU_WIDTH - 1, y + MENU_ROW, 0xFF505A80);
            }
            graphics.drawString(font, font.plainSubstrByWidth(option.getDisplayName(), MENU_WIDTH - 6), menuX + 3, y + 2,
                    option.isActive() ? 0xFFFFFFFF : 0xFF808080, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (menu != null) {
            List<RightClickOption> open = menu;
            menu = null;
            int row = (int) Math.floor((mouseY - menuY) / MENU_ROW);
            if (mouseX >= menuX && mouseX < menuX + MENU_WIDTH && row >= 0 && row < open.size()) {
                open.get(row).onSelected(this);
                return true;
            }
        }
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 1) {
            rightClickX = Mth.floor(worldX(mouseX));
            rightClickZ = Mth.floor(worldZ(mouseY));
            rightClickDim = mapProcessor.getMapWorld().getCurrentDimensionId();
            menu = getRightClickOptions();
            menuX = (int) Math.min(mouseX, width - MENU_WIDTH);
            menuY = (int) Math.min(mouseY, height - menu.size() * MENU_ROW);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        scale = Math.max(0.0625, Math.min(16.0, scale * Math.pow(2.0, Math.signum(scrollY))));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE && menu != null) {
            menu = null;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** The map's own entry, the block clicked; other mods add theirs after it. */
    @Override
    public ArrayList<RightClickOption> getRightClickOptions() {
        ArrayList<RightClickOption> options = new ArrayList<>();
        options.add(new RightClickOption("X: " + rightClickX + ", Z: " + rightClickZ, 0, this) {
            @Override
            public void onAction(Screen screen) {
            }
        }.setActive(false));
        return options;
    }

    /** The GUI position of the middle of the open menu's entry, or null (for the client console's "choose"). */
    public int[] menuEntryPosition(int index) {
        return menu == null || index < 0 || index >= menu.size() ? null
                : new int[] {menuX + MENU_WIDTH / 2, menuY + index * MENU_ROW + MENU_ROW / 2};
    }

    /** The open menu's entries, empty when it is closed. */
    public List<RightClickOption> openMenu() {
        return menu == null ? List.of() : List.copyOf(menu);
    }

    private double guiScale() {
        return minecraft.getWindow().getGuiScale();
    }

    private double worldX(double guiX) {
        return cameraX + (guiX - width / 2.0) * guiScale() / scale;
    }

    private double worldZ(double guiY) {
        return cameraZ + (guiY - height / 2.0) * guiScale() / scale;
    }

    private int screenX(double worldX) {
        return (int) Math.round(width / 2.0 + (worldX - cameraX) * scale / guiScale());
    }

    private int screenY(double worldZ) {
        return (int) Math.round(height / 2.0 + (worldZ - cameraZ) * scale / guiScale());
    }
}
