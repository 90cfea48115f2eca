// Stand-in for Minecraft's NarratableEntry: marks a widget the narrator may read (no narrator here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
