// Stand-in for the game's chunk-with-light packet: keeps the chunk position.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientboundLevelChunkWithLightPacket {
    public final ChunkPos pos;

    /**
     * Drops chunk and light data, unlike the game's packet.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, ThreadedLevelLightEngine light, BitSet skyLight, BitSet blockLight) {
        pos = chunk.m_7697_();
    }
}
