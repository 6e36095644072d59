// Stand-in for the game's light engine: computes no light, and every relight completes at once.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.LevelChunk;

public class ThreadedLevelLightEngine {
    public CompletableFuture<LevelChunk> m_9353_(LevelChunk chunk, boolean lit) {
        return CompletableFuture.completedFuture(chunk);
    }
}
