// Stand-in for Minecraft's TooltipComponent: an image part of a tooltip (passed as empty by the mod).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
