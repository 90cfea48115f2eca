package com.brinemex.serverwarashi;

import java.util.List;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

/** Runs a line as the server console (permission level 4), keeping its feedback in the given list. */
public final class TestConsole {
    private TestConsole() {
    }

    public static void run(MinecraftServer server, List<String> feedback, String line) {
        CommandSource source = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                feedback.add(message.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return false;
            }
        };
        server.getCommands().performPrefixedCommand(new CommandSourceStack(source, Vec3.ZERO, server.overworld(), 4,
                "Server", Component.literal("Server"), server, null), line);
    }
}
