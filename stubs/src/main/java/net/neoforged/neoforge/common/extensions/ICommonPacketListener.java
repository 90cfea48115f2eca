// Stand-in for NeoForge's ICommonPacketListener: one side's end of a connection (the server's listener for a
// player, or a client's), which runs received payload handlers on its main thread. A client implements it and
// attaches to the connection (Connection.attachClient); system chat then reaches it through handleSystemChat.
package net.neoforged.neoforge.common.extensions;

import java.util.concurrent.Executor;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public interface ICommonPacketListener {
    Connection getConnection();

    /** The main thread's executor of this side: payload handlers run there. */
    Executor getMainThreadEventLoop();

    /** The player that payload handlers on this side see as IPayloadContext.player(). */
    Player getPlayer();

    /** A system chat message from the server; only a client receives these. */
    default void handleSystemChat(Component message) {
        throw new UnsupportedOperationException("System chat goes to clients only");
    }
}
