// Stand-in for the game's ServerLevel: block states in chunks between build heights -64 and 320,
// its players, server, chunk source and saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private DimensionDataStorage dataStorage = new DimensionDataStorage(new HashMap<>());

    public ServerLevel(MinecraftServer server) {
        this.server = server;
        server.levels.add(this);
    }

    public MinecraftServer m_7654_() { return server; }
    public ServerChunkCache m_7726_() { return chunkSource; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public List<ServerPlayer> m_6907_() { return players; }
    public int m_141937_() { return -64; }
    public int m_151558_() { return 320; }
    public int m_5736_() { return 63; }

    public LevelChunk m_6325_(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.m_45589_(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public boolean m_46805_(BlockPos pos) {
        return chunks.containsKey(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    /**
     * An unwritten chunk reads as air here, whereas the game would load it.
     */
    public BlockState m_8055_(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.get(pos);
    }

    /**
     * Flags are ignored here: unlike the game, no neighbour updates or client packets follow a
     * set.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).set(pos, state);
    }

    /**
     * Ignores the heightmap type and scans for the top non-air block, unlike the game's stored
     * heightmaps.
     */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1;
        }
        return m_141937_();
    }

    /** Saves the dirty data and loads the level's data anew from what was saved, as a restart does. */
    public void reloadData() {
        dataStorage = new DimensionDataStorage(dataStorage.save());
    }
}
