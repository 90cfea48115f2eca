// Stand-in for Minecraft's BlockPosArgument: "x y z" block coordinates, each absolute or ~relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.WorldCoordinates> {
    private static final SimpleCommandExceptionType ERROR_NOT_COMPLETE =
            new SimpleCommandExceptionType(Component.literal("Incomplete (expected 3 coordinates)"));

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, WorldCoordinates.class).getBlockPos(context.getSource());
    }

    @Override
    public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw ERROR_NOT_COMPLETE.createWithContext(reader);
                }
                reader.skip();
            }
            // Only ~ and whole numbers are read: a ^ coordinate, which vanilla accepts as local to
            // the source's facing, fails here in readInt.
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) {
                reader.skip();
            }
            boolean hasNumber = reader.canRead() && reader.peek() != ' ';
            values[i] = relative[i] && !hasNumber ? 0 : reader.readInt();
        }
        return new WorldCoordinates(values, relative);
    }

    public record WorldCoordinates(double[] values, boolean[] relative) {
        public BlockPos getBlockPos(CommandSourceStack source) {
            Vec3 origin = source.getPosition();
            double[] base = {origin.x, origin.y, origin.z};
            double[] pos = new double[3];
            for (int i = 0; i < 3; i++) {
                pos[i] = relative[i] ? base[i] + values[i] : values[i];
            }
            return BlockPos.containing(pos[0], pos[1], pos[2]);
        }
    }
}
