// Stand-in for Minecraft's ChunkHolder: a loaded (FULL) chunk of the chunk map with its ticket level.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkHolder {
    private final ChunkPos pos;
    private final LevelChunk chunk;
    private int ticketLevel;

    ChunkHolder(ChunkPos pos, int ticketLevel, LevelChunk chunk) {
        this.pos = pos;
        this.ticketLevel = ticketLevel;
        this.chunk = chunk;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getTicketLevel() {
        return ticketLevel;
    }

    void setTicketLevel(int level) {
        this.ticketLevel = level;
    }

    /** The chunk when it has reached the status; the stand-in's held chunks are all FULL. */
    public ChunkAccess getChunkIfPresent(ChunkStatus status) {
        return chunk;
    }

    public LevelChunk getFullChunk() {
        return chunk;
    }

    public LevelChunk getTickingChunk() {
        return ChunkLevel.isBlockTicking(ticketLevel) ? chunk : null;
    }
}
