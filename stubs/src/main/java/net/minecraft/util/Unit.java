// Stand-in for Minecraft's Unit: the single key value of keyless ticket types.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
