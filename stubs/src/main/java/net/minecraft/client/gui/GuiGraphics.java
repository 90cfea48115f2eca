// Stand-in for Minecraft's GuiGraphics: paints fills, outlines, text, textures and tooltips into a
// BufferedImage (GUI pixels times the window's GUI scale), through its pose and scissor stack, so a screen can
// be saved as a PNG. The last tooltip's lines are kept for a run to read.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import org.joml.Vector3f;

/**
 * The pose reaches only the corner points painted, so rotation never turns a shape, and text and
 * texture sizes ignore its scale; vanilla transforms every vertex.
 */
public class GuiGraphics {
    private static final Map<ResourceLocation, Optional<BufferedImage>> TEXTURES = new ConcurrentHashMap<>();
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private List<String> lastTooltip = List.of();

    public GuiGraphics(int guiWidth, int guiHeight, double guiScale) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.image = new BufferedImage((int) Math.ceil(guiWidth * guiScale), (int) Math.ceil(guiHeight * guiScale),
                BufferedImage.TYPE_INT_ARGB);
        this.graphics = image.createGraphics();
        graphics.scale(guiScale, guiScale);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public BufferedImage image() {
        return image;
    }

    /** The lines of the last tooltip drawn, empty when none was. */
    public List<String> lastTooltip() {
        return lastTooltip;
    }

    public PoseStack pose() {
        return pose;
    }

    /** Vanilla draws what it has batched; everything here is painted at once. */
    public void flush() {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int argb) {
        Vector3f from = transform(Math.min(minX, maxX), Math.min(minY, maxY));
        Vector3f to = transform(Math.max(minX, maxX), Math.max(minY, maxY));
        graphics.setColor(new Color(argb, true));
        graphics.fill(new java.awt.geom.Rectangle2D.Float(from.x, from.y, to.x - from.x, to.y - from.y));
    }

    public void renderOutline(int x, int y, int width, int height, int argb) {
        fill(x, y, x + width, y + 1, argb);
        fill(x, y + height - 1, x + width, y + height, argb);
        fill(x, y + 1, x + 1, y + height - 1, argb);
        fill(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    public int drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
        return drawText(font, text, x, y, argb, shadow, false);
    }

    /** The component's own colour, where its style has one, takes the place of the given RGB. */
    public int drawString(Font font, Component text, int x, int y, int argb, boolean shadow) {
        // Only the root style's colour and boldness apply, while vanilla styles each part of the
        // component separately.
        Integer styleColor = text.getStyle().getColor();
        int color = styleColor == null ? argb : (argb & 0xFF000000) | styleColor;
        return drawText(font, text.getString(), x, y, color, shadow, text.getStyle().isBold());
    }

    private int drawText(Font font, String text, int x, int y, int argb, boolean shadow, boolean bold) {
        // As vanilla: a colour with (almost) no alpha is drawn opaque.
        int color = (argb & 0xFC000000) == 0 ? argb | 0xFF000000 : argb;
        Vector3f at = transform(x, y);
        if (shadow) {
            int shade = (color & 0xFF000000) | (color & 0xFCFCFC) >> 2;
            font.paint(graphics, text, (int) at.x + 1, (int) at.y + 1, shade, bold);
        }
        return font.paint(graphics, text, (int) at.x, (int) at.y, color, bold) + (shadow ? 1 : 0);
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        Rectangle area = new Rectangle(minX, minY, Math.max(0, maxX - minX), Math.max(0, maxY - minY));
        Rectangle outer = scissors.peekLast();
        scissors.addLast(outer == null ? area : outer.intersection(area));
        graphics.setClip(scissors.peekLast());
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.removeLast();
        graphics.setClip(scissors.peekLast());
    }

    /** Draws a uOffset, vOffset, width, height region of a 256x256 texture; a missing texture shows vanilla's
     * magenta and black checks. */
    public void blit(ResourceLocation texture, int x, int y, int uOffset, int vOffset, int width, int height) {
        Optional<BufferedImage> source = TEXTURES.computeIfAbsent(texture, GuiGraphics::loadTexture);
        Vector3f at = transform(x, y);
        if (source.isPresent()) {
            BufferedImage tex = source.get();
            float unit = tex.getWidth() / 256.0F;
            graphics.drawImage(tex, (int) at.x, (int) at.y, (int) at.x + width, (int) at.y + height,
                    (int) (uOffset * unit), (int) (vOffset * unit), (int) ((uOffset + width) * unit),
                    (int) ((vOffset + height) * unit), null);
            return;
        }
        for (int dy = 0; dy < height; dy += 8) {
            for (int dx = 0; dx < width; dx += 8) {
                int color = ((dx + dy) / 8 & 1) == 0 ? 0xFFF800F8 : 0xFF000000;
                fill(x + dx, y + dy, x + Math.min(dx + 8, width), y + Math.min(dy + 8, height), color);
            }
        }
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        int width = 0;
        for (FormattedCharSequence line : lines) {
            width = Math.max(width, font.width(line));
        }
        int height = lines.size() == 1 ? 8 : 8 + (lines.size() - 1) * 10;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + width + 4 > guiWidth) {
            x = Math.max(4, mouseX - 16 - width);
        }
        if (y + height + 4 > guiHeight) {
            y = Math.max(4, guiHeight - height - 4);
        }
        pose.pushPose();
        pose.translate(0.0F, 0.0F, 400.0F);
        fill(x - 3, y - 4, x + width + 3, y + height + 4, 0xF0100010);
        fill(x - 4, y - 3, x + width + 4, y + height + 3, 0xF0100010);
        renderOutline(x - 3, y - 3, width + 6, height + 6, 0x505000FF);
        int lineY = y;
        for (FormattedCharSequence line : lines) {
            Integer styleColor = line.style().getColor();
            drawString(font, line.text(), x, lineY, styleColor == null ? 0xFFFFFFFF : 0xFF000000 | styleColor, true);
            lineY += 10;
        }
        pose.popPose();
        lastTooltip = lines.stream().map(FormattedCharSequence::text).toList();
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
        // The image argument is dropped here, while vanilla draws it within the tooltip.
        renderTooltip(font, lines.stream()
                .map(line -> FormattedCharSequence.forward(line.getString(), line.getStyle())).toList(), mouseX, mouseY);
    }

    private Vector3f transform(float x, float y) {
        return pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
    }

    /**
     * Reads the PNG from the classpath under assets/namespace/path rather than through a resource
     * manager, so resource packs have no effect here, unlike vanilla.
     */
    private static Optional<BufferedImage> loadTexture(ResourceLocation texture) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        try (InputStream in = GuiGraphics.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? Optional.empty() : Optional.ofNullable(ImageIO.read(in));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
