// Stand-in for the game's chunk source: the level's light engine and chunk map.
package net.minecraft.server.level;

public class ServerChunkCache {
    public final ChunkMap f_8325_;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();

    ServerChunkCache(ServerLevel level) { f_8325_ = new ChunkMap(level); }

    public ThreadedLevelLightEngine m_7827_() { return lightEngine; }
}
