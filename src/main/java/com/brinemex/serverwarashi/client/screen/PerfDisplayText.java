/*
 * Turns raw resource ids and class names into player-facing text using the client's language
 * table. Lookups build translation keys from a parsed id with item, block or entity prefixes and
 * use the first key that exists. Whenever a value does not parse as an id or no key exists, the
 * raw input is returned instead.
 */
package com.brinemex.serverwarashi.client.screen;

import com.brinemex.serverwarashi.common.modules.performance.sampling.TickDetailKind;
import com.brinemex.serverwarashi.common.modules.weakload.WeakEntityType;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

public final class PerfDisplayText {
    private PerfDisplayText() {
    }

    public static String translated(String key, Object... arguments) {
        return I18n.get(key, arguments);
    }

    public static String resource(String value) {
        // A string with no colon is returned as is, even though tryParse would accept it under the
        // default namespace; null also passes through.
        if (value == null || value.indexOf(':') < 0) return value;
        ResourceLocation id = ResourceLocation.tryParse(value);
        if (id == null) return value;
        String key = translationKey(id);
        return key == null ? value : I18n.get(key);
    }

    public static String objectName(TickDetailKind kind, String className, String detailId) {
        if (detailId == null || detailId.isEmpty()) {
            // Without a detail id the simple class name is shown: for "a.b.Outer$Inner" the last
            // '.' is at 3 and the last '$' at 9, so "Inner" is returned; className must not be
            // null here.
            int separator = Math.max(className.lastIndexOf('.'), className.lastIndexOf('$'));
            return separator < 0 ? className : className.substring(separator + 1);
        }
        return typedResource(kind, detailId);
    }

    public static String sampledEntityName(WeakEntityType type) {
        return objectName(
                type.kind() == WeakEntityType.Kind.ITEM
                        ? TickDetailKind.ITEM : TickDetailKind.ENTITY,
                "",
                type.id()
        );
    }

    private static String typedResource(TickDetailKind kind, String value) {
        ResourceLocation id = ResourceLocation.tryParse(value);
        if (id == null) return value;
        String key = switch (kind) {
            case ITEM -> firstTranslationKey(id, "item", "block");
            case ENTITY -> existingTranslationKey(id, "entity");
            case BLOCK -> existingTranslationKey(id, "block");
            case NONE -> null;
        };
        // ITEM tries the item key before the block key, so a block item shows its item name; NONE,
        // or a kind with no existing key, leaves the id as written.
        return key == null || !I18n.exists(key) ? value : I18n.get(key);
    }

    private static String firstTranslationKey(ResourceLocation id, String... prefixes) {
        for (String prefix : prefixes) {
            String key = existingTranslationKey(id, prefix);
            if (key != null) return key;
        }
        return null;
    }

    private static String existingTranslationKey(ResourceLocation id, String prefix) {
        String key = id.toLanguageKey(prefix);
        return I18n.exists(key) ? key : null;
    }

    private static String translationKey(ResourceLocation id) {
        for (String prefix : new String[] {"item", "block", "entity"}) {
            String key = id.toLanguageKey(prefix);
            if (I18n.exists(key)) return key;
        }
        return null;
    }
}
