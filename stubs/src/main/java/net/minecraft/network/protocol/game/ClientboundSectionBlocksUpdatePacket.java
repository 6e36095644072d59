// Stand-in for the game's section blocks update packet: the section, the changed local positions
// (x << 8 | z << 4 | y) and the states read from the section at them.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.shorts.ShortSet;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientboundSectionBlocksUpdatePacket {
    public final SectionPos section;
    public final short[] positions;
    public final BlockState[] states;

    public ClientboundSectionBlocksUpdatePacket(SectionPos section, ShortSet changed, LevelChunkSection blocks) {
        this.section = section;
        positions = changed.toShortArray();
        states = new BlockState[positions.length];
        for (int i = 0; i < positions.length; i++) {
            int p = positions[i];
            states[i] = blocks.get(p >> 8 & 15, p & 15, p >> 4 & 15);
        }
    }
}
