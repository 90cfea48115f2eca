// Stand-in for Minecraft's Button: a widget with a label that runs its OnPress when clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        // A flat fill and outline in fixed colours take the place of the button sprites that
        // Minecraft draws.
        int face = !active ? 0xFF3A3A3A : isHovered ? 0xFF8A8FB8 : 0xFF6E6E6E;
        graphics.fill(x, y, x + width, y + height, face);
        graphics.renderOutline(x, y, width, height, isHovered && active ? 0xFFFFFFFF : 0xFF000000);
        var font = Minecraft.getInstance().font;
        // A label too wide for the button is cut short here, where Minecraft scrolls it across the
        // button instead.
        String label = font.plainSubstrByWidth(getMessage().getString(), Math.max(0, width - 4));
        graphics.drawString(font, label, x + (width - font.width(label)) / 2, y + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
