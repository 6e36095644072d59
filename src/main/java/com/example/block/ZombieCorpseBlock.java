package com.example.block;

import net.minecraft.world.level.block.Block;

/** 僵尸尸体方块: 快照按空气记录, 复原后的尸体剔除把它换成空气. */
public class ZombieCorpseBlock extends Block {
}
