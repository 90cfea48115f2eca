// Stand-in for Minecraft's FormattedCharSequence: one run of styled text as laid out for drawing (a line that
// Font.split made).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    String text();

    Style style();

    static FormattedCharSequence forward(String text, Style style) {
        return new Run(text, style);
    }

    record Run(String text, Style style) implements FormattedCharSequence {
    }
}
