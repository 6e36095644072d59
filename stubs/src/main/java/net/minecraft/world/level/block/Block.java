// Stand-in for the game's Block: one shared state per block, numbered in f_49791_.
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();
    private final BlockState defaultState = new BlockState(this);

    public Block() { f_49791_.add(defaultState); }

    public BlockState m_49966_() { return defaultState; }
}
