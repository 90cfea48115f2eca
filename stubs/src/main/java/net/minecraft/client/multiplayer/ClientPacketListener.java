// Stand-in for Minecraft's ClientPacketListener: the client's end of its connection to the integrated server.
// Payloads and system chat arrive on the client thread; a typed command runs on the server as this player; the
// command tree is the server's, cut to the nodes this player may use, as the server sends it at login.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.concurrent.Executor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

public class ClientPacketListener implements ICommonPacketListener {
    private final Minecraft minecraft;
    private final IntegratedServer server;
    private final ServerGamePacketListenerImpl serverEnd;
    private CommandDispatcher<SharedSuggestionProvider> commands = new CommandDispatcher<>();

    /** The client's end of the connection whose server end is the given player's listener. */
    public ClientPacketListener(Minecraft minecraft, IntegratedServer server, ServerGamePacketListenerImpl serverEnd) {
        this.minecraft = minecraft;
        this.server = server;
        this.serverEnd = serverEnd;
    }

    @Override
    public Connection getConnection() {
        return serverEnd.getConnection();
    }

    @Override
    public Executor getMainThreadEventLoop() {
        return minecraft;
    }

    @Override
    public Player getPlayer() {
        return minecraft.player;
    }

    @Override
    public void handleSystemChat(Component message) {
        minecraft.gui.getChat().addMessage(message);
    }

    /** Sends a command (without its slash) to the server, which runs it as this player. */
    public void sendCommand(String command) {
        serverEnd.handleChatCommand(command);
    }

    public CommandDispatcher<SharedSuggestionProvider> getCommands() {
        return commands;
    }

    /** Takes the server's command tree as this player may see it (the server sends it at login). */
    public void handleCommands() {
        commands = minecraft.level.read(() -> {
            CommandDispatcher<SharedSuggestionProvider> tree = new CommandDispatcher<>();
            copyUsable(server.getCommands().getDispatcher().getRoot(), tree.getRoot(),
                    serverEnd.getPlayer().createCommandSourceStack());
            return tree;
        });
    }

    private static void copyUsable(CommandNode<CommandSourceStack> from, CommandNode<SharedSuggestionProvider> to,
                                   CommandSourceStack source) {
        for (CommandNode<CommandSourceStack> child : from.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            Command<SharedSuggestionProvider> command = child.getCommand() == null ? null : context -> 0;
            CommandNode<SharedSuggestionProvider> copy = child instanceof ArgumentCommandNode<CommandSourceStack, ?> argument
                    ? new ArgumentCommandNode<>(argument.getName(), argument.getType(), command, suggestions -> true)
                    : new LiteralCommandNode<>(child.getName(), command, suggestions -> true);
            to.addChild(copy);
            copyUsable(child, copy, source);
        }
    }

    /** The client's tick of the connection: the player's dimension and position as the server has them. */
    @SuppressWarnings("unchecked")
    public void tick() {
        Player local = minecraft.player;
        if (local == null || minecraft.level == null) {
            return;
        }
        Object[] state = minecraft.level.read(() -> {
            ServerPlayer player = serverEnd.getPlayer();
            return new Object[] {player.level().dimension(), player.getX(), player.getY(), player.getZ()};
        });
        if (state[0] != minecraft.level.dimension()) {
            minecraft.level = new ClientLevel(server, (ResourceKey<Level>) state[0]);
            local.setLevel(minecraft.level);
        }
        local.setOldPosAndRot();
        local.setPos((double) state[1], (double) state[2], (double) state[3]);
    }
}
