// Stand-in for Xaero's MapWorld: the map's world; its current dimension is the client level's.
package xaero.map.world;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class MapWorld {
    /** Null while the client has no level. */
    public ResourceKey<Level> getCurrentDimensionId() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null || minecraft.level == null ? null : minecraft.level.dimension();
    }
}
