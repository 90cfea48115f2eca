// Stand-in for Minecraft's chat Style: colour, bold and italic.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold, boolean italic) {
    public static final Style EMPTY = new Style(null, false, false);

    public Style withColor(ChatFormatting formatting) {
        return new Style(formatting.getColor(), bold, italic);
    }

    public Style withColor(int rgb) {
        return new Style(rgb, bold, italic);
    }

    /**
     * Null gives false here; Minecraft keeps null as unset, inherited from the parent.
     */
    public Style withBold(Boolean value) {
        return new Style(color, Boolean.TRUE.equals(value), italic);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, Boolean.TRUE.equals(value));
    }

    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(formatting);
        };
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public Integer getColor() {
        return color;
    }
}
