// Stand-in for Minecraft's HolderLookup: only its Provider, the registry access handed to saved data.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
