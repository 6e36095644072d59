// Stand-in for the game's ChunkMap: the players within view distance of a chunk.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean onlyOnBorder) {
        return level.m_6907_().stream()
                .filter(p -> Math.abs((p.m_146903_() >> 4) - pos.f_45578_) <= VIEW_DISTANCE
                        && Math.abs((p.m_146907_() >> 4) - pos.f_45579_) <= VIEW_DISTANCE)
                .toList();
    }
}
