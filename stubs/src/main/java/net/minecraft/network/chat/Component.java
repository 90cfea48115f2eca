// Stand-in for Minecraft's chat Component: literal or translatable text with a style and siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

public interface Component extends Message, FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    Style getStyle();

    List<Component> getSiblings();

    /** This component's own text, translated through the loaded language, without its siblings. */
    String getContents();

    /** The whole text: this component's own text, then each sibling's. */
    default String getString() {
        StringBuilder text = new StringBuilder(getContents());
        getSiblings().forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = plainCopy();
        copy.setStyle(getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

    MutableComponent plainCopy();
}
