// Stand-in for NeoForge's IPayloadContext: where a received payload came in and who sent it.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

public interface IPayloadContext {
    ICommonPacketListener listener();

    default Player player() {
        return listener().getPlayer();
    }
}
