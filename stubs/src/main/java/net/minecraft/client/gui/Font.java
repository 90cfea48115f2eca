// Stand-in for Minecraft's Font: a fixed-advance font (6 GUI pixels a character, 9 a line, as vanilla's ASCII
// glyphs mostly are) that measures, cuts and wraps text, and paints it with an AWT monospaced face.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int ADVANCE = 6;
    private static final java.awt.Font FACE = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    public final int lineHeight = 9;

    public int width(String text) {
        String shown = visible(text);
        return shown.codePointCount(0, shown.length()) * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of the text that is at most maxWidth wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, text.offsetByCodePoints(end, 1))) <= maxWidth) {
            end = text.offsetByCodePoints(end, 1);
        }
        return text.substring(0, end);
    }

    /** Wraps the text into lines at most maxWidth wide, breaking at spaces, or inside a word longer than a line. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        Style style = text instanceof Component component ? component.getStyle() : Style.EMPTY;
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(FormattedCharSequence.forward(line, style));
                }
                line = word;
                while (width(line) > maxWidth && maxWidth >= ADVANCE) {
                    String head = plainSubstrByWidth(line, maxWidth);
                    lines.add(FormattedCharSequence.forward(head, style));
                    line = line.substring(head.length());
                }
            }
            lines.add(FormattedCharSequence.forward(line, style));
        }
        return lines;
    }

    /** Paints the text with its top-left corner at x, y (GUI pixels); returns the x after it. */
    int paint(Graphics2D graphics, String text, int x, int y, int argb, boolean bold) {
        graphics.setFont(bold ? FACE.deriveFont(java.awt.Font.BOLD) : FACE);
        graphics.setColor(new Color(argb, true));
        String shown = visible(text);
        int cursor = x;
        for (int i = 0; i < shown.length(); i = shown.offsetByCodePoints(i, 1)) {
            graphics.drawString(shown.substring(i, shown.offsetByCodePoints(i, 1)), cursor, y + 7);
            cursor += ADVANCE;
        }
        return cursor;
    }

    /** The text without its section-sign formatting codes, which take no width. */
    private static String visible(String text) {
        return text.indexOf('\u00a7') < 0 ? text : text.replaceAll("\u00a7.?", "");
    }
}
