// Stand-in for Minecraft's Commands: the server's command dispatcher with the vanilla commands the stand-in has
// (stop; tp @s X Y Z and execute in DIM run tp @s X Y Z, coordinates absolute or ~relative), filled by NeoForge's
// RegisterCommandsEvent; runs a command line for a source, reporting errors to it.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import java.util.Locale;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        dispatcher.register(literal("stop").requires(source -> source.hasPermission(LEVEL_OWNERS)).executes(context -> {
            context.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            context.getSource().getServer().halt(false);
            return 1;
        }));
        dispatcher.register(literal("tp").requires(source -> source.hasPermission(LEVEL_GAMEMASTERS))
                .then(teleportSelf(context -> context.getSource().getLevel())));
        dispatcher.register(literal("execute").requires(source -> source.hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("in").then(argument("dimension", DimensionArgument.dimension())
                        .then(literal("run").then(literal("tp")
                                .then(teleportSelf(context -> DimensionArgument.getDimension(context, "dimension"))))))));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    private interface LevelGetter {
        ServerLevel get(CommandContext<CommandSourceStack> context) throws CommandSyntaxException;
    }

    /** "@s X Y Z": moves the player running it; whole X and Z aim at the block's centre, as vanilla's tp does. */
    private static ArgumentBuilder<CommandSourceStack, ?> teleportSelf(LevelGetter level) {
        return literal("@s").then(argument("location", BlockPosArgument.blockPos()).executes(context -> {
            ServerPlayer player = context.getSource().getPlayerOrException();
            BlockPosArgument.WorldCoordinates location = context.getArgument("location", BlockPosArgument.WorldCoordinates.class);
            double[] origin = {player.getX(), player.getY(), player.getZ()};
            double[] pos = new double[3];
            for (int i = 0; i < 3; i++) {
                pos[i] = location.relative()[i] ? origin[i] + location.values()[i] : location.values()[i] + (i == 1 ? 0 : 0.5);
            }
            player.teleportTo(level.get(context), pos[0], pos[1], pos[2], 0.0F, 0.0F);
            context.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %.1f, %.1f, %.1f",
                    player.getGameProfile().getName(), pos[0], pos[1], pos[2])), true);
            return 1;
        }));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs a command line (a leading slash is dropped); an error goes to the source, then the input with the
     * marker after it.
     */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                source.sendFailure(Component.literal((cursor > 10 ? "..." : "") + e.getInput().substring(Math.max(0, cursor - 10))
                        + "<--[HERE]"));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }
}
