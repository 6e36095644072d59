// Stand-in for the game's LevelChunk: a column of sections from the level's min to max build height.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds a section from Y >> 4 minus minSection and a block by each coordinate's low four bits;
 * outside the column, reads give air and writes return false.
 */
public class LevelChunk {
    private final ChunkPos pos;
    private final int minSection;
    private final LevelChunkSection[] sections;

    public LevelChunk(ServerLevel level, ChunkPos pos) {
        this.pos = pos;
        minSection = level.m_141937_() >> 4;
        sections = new LevelChunkSection[(level.m_151558_() >> 4) - minSection];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos m_7697_() { return pos; }
    public int m_151560_() { return minSection; }
    public LevelChunkSection[] m_7103_() { return sections; }
    public void m_8094_(boolean lightCorrect) { }

    public BlockState get(BlockPos p) {
        int i = (p.m_123342_() >> 4) - minSection;
        if (i < 0 || i >= sections.length) return Blocks.f_50016_.m_49966_();
        return sections[i].get(p.m_123341_() & 15, p.m_123342_() & 15, p.m_123343_() & 15);
    }

    public boolean set(BlockPos p, BlockState state) {
        int i = (p.m_123342_() >> 4) - minSection;
        if (i < 0 || i >= sections.length) return false;
        sections[i].set(p.m_123341_() & 15, p.m_123342_() & 15, p.m_123343_() & 15, state);
        return true;
    }
}
