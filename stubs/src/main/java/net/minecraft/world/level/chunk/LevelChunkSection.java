// Stand-in for the game's LevelChunkSection: 16x16x16 block states, all air until one is set.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private BlockState[] states;

    public BlockState get(int x, int y, int z) {
        return states == null ? Blocks.f_50016_.m_49966_() : states[y << 8 | z << 4 | x];
    }

    void set(int x, int y, int z, BlockState state) {
        if (states == null) {
            states = new BlockState[4096];
            Arrays.fill(states, Blocks.f_50016_.m_49966_());
        }
        states[y << 8 | z << 4 | x] = state;
    }
}
