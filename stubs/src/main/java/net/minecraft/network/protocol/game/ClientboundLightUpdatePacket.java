// Stand-in for the game's light-update packet: keeps the chunk position.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;

public class ClientboundLightUpdatePacket {
    private final int x, z;

    /**
     * Keeps no light data, unlike the game's packet.
     */
    public ClientboundLightUpdatePacket(ChunkPos pos, ThreadedLevelLightEngine light, BitSet skyLight, BitSet blockLight) {
        x = pos.f_45578_;
        z = pos.f_45579_;
    }

    public int m_132349_() { return x; }
    public int m_132352_() { return z; }
}
