/*
 * Records circular areas of terrain as run-length-encoded block columns, then writes them back
 * over many server ticks and clears corpse blocks around the area. The static entry points forward
 * to a per-level RestoreData saved-data object. It holds snapshots keyed by packed center position
 * and a job queue, with at most one restore active at a time. Each tick the active job first
 * restores up to 256 columns, sending section updates for changes near the surface while a Netty
 * outbound handler drops light update packets for the affected chunks. It then relights the area,
 * queues full chunk resends and sweeps corpses in a fixed radius before discarding the snapshot.
 */
package com.example.entity;

import com.example.block.ZombieCorpseBlock;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import it.unimi.dsi.fastutil.shorts.ShortArraySet;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;

public class TerrainRestoreManager {

    private static final String DATA_NAME = "zombie_leader_terrain_restore";
    private static final int RESTORE_SET_FLAGS = 48;
    private static final int SWEEP_SET_FLAGS = 35;
    /**
     * Changes at or above the restored surface Y minus this depth are sent as section updates; for
     * a surface at 70 the shell starts at 67, and deeper changes reach clients only through the
     * full chunk resend.
     */
    private static final int RESTORE_SHELL_DEPTH_BELOW = 3;
    /**
     * Light packets for quiet chunks stay suppressed for this many ticks after phase one, while
     * the relights started then run; those chunks get their light through the full chunk packets
     * from flushChunkResends.
     */
    private static final int RESTORE_FILTER_GRACE_TICKS = 30;
    private static final String RESTORE_LIGHT_FILTER_NAME = "terrain_restore_light_filter";
    /**
     * The circle covers about π·320² ≈ 321,700 columns, so at 1024 columns per tick the sweep
     * lasts about 315 ticks.
     */
    private static final int CORPSE_SWEEP_RADIUS = 320;
    private static final int SWEEP_COLUMNS_PER_TICK = 1024;

    /**
     * The first call for a center creates the snapshot with this radius; the radius passed in
     * later calls for the same center is ignored.
     */
    public static void snapshotColumn(ServerLevel level, BlockPos center, double radius,
                                      int x, int z, int yBottom, int yTop) {
        RestoreData.get(level).snapshotColumn(level, center, radius, x, z, yBottom, yTop);
    }

    public static void startRestore(ServerLevel level, BlockPos center) {
        RestoreData.get(level).startRestore(level, center);
    }

    /** 给定坐标, 找「中心距离 ≤ maxDist 且最近」的快照开始还原; 没有则返回 false. */
    public static boolean startRestoreNearest(ServerLevel level, BlockPos pos, double maxDist) {
        RestoreData data = RestoreData.get(level);
        // Candidates on an equal distance are decided by the map's iteration order, because a
        // later entry with the same distance also replaces the best.
        BlockPos best = data.nearestSnapshotCenter(pos, maxDist);
        if (best == null) return false;
        data.startRestore(level, best);
        return true;
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each level advances its restore work once per server
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            RestoreData.get(level).tickRestore(level);
        }
    }

    /** 重算 center 周围 (2*radiusChunks+1)^2 个区块的光照, 算完后向跟踪的玩家发光照包; 返回区块数. */
    public static int relightArea(ServerLevel level, BlockPos center, int radiusChunks) {
        ThreadedLevelLightEngine engine = level.m_7726_().m_7827_();
        // Block coordinates shifted right by 4 give chunk coordinates and round toward negative
        // infinity, so x = -1 falls in chunk -1.
        int cx = center.m_123341_() >> 4;
        int cz = center.m_123343_() >> 4;
        int count = 0;
        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                var chunk = level.m_6325_(cx + dx, cz + dz);
                // 重算期间把区块标记为光照未就绪
                chunk.m_8094_(false);
                count++;
                // The relight is asynchronous, so the count is returned before any chunk finishes.
                // The callback goes back to the server thread before it flags the chunk and sends
                // packets. A radius of 2 gives 25 chunks.
                engine.m_9353_(chunk, true)
                        .thenRun(() -> level.m_7654_().execute(() -> {
                            chunk.m_8094_(true);
                            var pkt = new ClientboundLightUpdatePacket(chunk.m_7697_(),
                                    level.m_7726_().m_7827_(), null, null);
                            for (var p : level.m_7726_().f_8325_.m_183262_(chunk.m_7697_(), false)) {
                                p.f_8906_.m_9829_(pkt);
                            }
                        }));
            }
        }
        return count;
    }

    // ===================== 数据 =====================

    private static class Snapshot {
        final long centerKey;
        /**
         * The radius sets how far from the center players are teleported and how many chunks are
         * relit after phase one.
         */
        final double radius;
        final List<BlockState> palette = new ArrayList<>();
        /**
         * Each distinct block state gets the index of its first use. Block states are shared
         * instances, so identity lookup matches equality.
         */
        final IdentityHashMap<BlockState, Integer> paletteIds = new IdentityHashMap<>();
        /**
         * Packed (x, 0, z) keys: each column is recorded once, and the first snapshot of a column
         * wins.
         */
        final Set<Long> seenCols = new HashSet<>();
        /** {x, z, startY, (调色板下标, runLen)...} —— 已经按 Y 升序排列 */
        final List<int[]> columns = new ArrayList<>();
        /** 列查询索引: 列坐标(y=0) -> 上面 columns 那条 int[] */
        final Map<Long, int[]> colIndex = new HashMap<>();

        Snapshot(long centerKey, double radius) {
            this.centerKey = centerKey;
            this.radius = radius;
        }
    }

    /**
     * Holds one instance per level. Runtime fields such as the sweep state, shell changes and
     * filters are not saved; only the snapshots, the queue order and phase-one progress are.
     */
    private static class RestoreData extends SavedData {

        private final Map<Long, Snapshot> snapshots = new HashMap<>();
        private final ArrayDeque<Long> jobQueue = new ArrayDeque<>();

        /** 当前正在复原的快照中心 key；null 表示空闲 */
        private Long current = null;
        private int currentIndex = 0;            // 阶段一进度: 第一轮的 columns 下标
        private boolean sweeping = false;        // 是否已进入第二轮(尸体剔除)
        private List<BlockPos> sweepCols = null; // 第二轮的列坐标列表(进入时构建)
        private int sweepIndex = 0;              // 第二轮进度

        /** 阶段一累积的、位于表层(shellMinY 及以上)的方块改动: 区块段 -> 段内局部坐标 */
        private final Map<Long, ShortSet> shellChanges = new HashMap<>();
        /** 当前复原涉及的区块, 光照过滤器挂载期间抑制这些区块的光照包 */
        private final Set<Long> quietChunks = ConcurrentHashMap.newKeySet();
        /** 到达该服务器刻后移除光照过滤器 */
        private int filterReleaseTick = -1;
        /** 待重算光照并重发整块数据的区块 */
        private final List<Long> chunksToResend = new ArrayList<>();
        /** Pipelines given the light filter, so it comes off even after a player leaves the level */
        private final List<ChannelPipeline> filteredPipelines = new ArrayList<>();

        static RestoreData get(ServerLevel level) {
            // Loads the level's stored data under DATA_NAME through load, or creates an empty
            // instance when none is stored.
            return level.m_8895_().m_164861_(RestoreData::load, RestoreData::new, DATA_NAME);
        }

        void snapshotColumn(ServerLevel level, BlockPos center, double radius,
                            int x, int z, int yBottom, int yTop) {
            Snapshot snap = snapshots.computeIfAbsent(center.m_121878_(), k -> new Snapshot(k, radius));
            // The column is marked seen before the Y range is checked, so a column whose clamped
            // range is empty is never recorded, even by later calls.
            if (!snap.seenCols.add(BlockPos.m_121882_(x, 0, z))) return;  // 本列已记录过
            yBottom = Math.max(yBottom, level.m_141937_());
            yTop = Math.min(yTop, level.m_151558_() - 1);
            if (yBottom > yTop) return;

            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, yBottom, z);
            List<Integer> rle = new ArrayList<>(16);
            int prevId = -1;
            int run = 0;
            // Builds (palette index, run length) pairs. For states A, A, A, B the list becomes
            // [idA, 3, idB, 1].
            for (int y = yBottom; y <= yTop; y++) {
                pos.m_142448_(y);
                BlockState state = level.m_8055_(pos);
                // Corpses are stored as air, so restoring the column also removes any corpse that
                // was there when the snapshot was taken.
                if (state.m_60734_() instanceof ZombieCorpseBlock) {
                    state = Blocks.f_50016_.m_49966_(); // 尸体不记入快照，按空气记录
                }
                int id = snap.paletteIds.computeIfAbsent(state, s -> {
                    snap.palette.add(s);
                    return snap.palette.size() - 1;
                });
                if (id == prevId) {
                    run++;
                } else {
                    if (prevId >= 0) {
                        rle.add(prevId);
                        rle.add(run);
                    }
                    prevId = id;
                    run = 1;
                }
            }
            // The last run is only closed here. The range is non-empty at this point, so prevId is
            // at least 0.
            rle.add(prevId);
            rle.add(run);

            int[] col = new int[3 + rle.size()];
            col[0] = x;
            col[1] = z;
            col[2] = yBottom;
            for (int i = 0; i < rle.size(); i++) col[3 + i] = rle.get(i);
            snap.columns.add(col);
            snap.colIndex.put(BlockPos.m_121882_(x, 0, z), col);
            m_77762_();
        }

        /**
         * Does nothing when the snapshot is missing or empty, or when the center is already active
         * or queued. When idle, the restore starts at once and nearby players are teleported now.
         * Otherwise it waits in the queue until tickRestore takes it.
         */
        void startRestore(ServerLevel level, BlockPos center) {
            long key = center.m_121878_();
            Snapshot snap = snapshots.get(key);
            if (snap == null || snap.columns.isEmpty()) return;
            // The queue check is a linear scan of the deque.
            if ((current != null && current == key) || jobQueue.contains(key)) {
                return; // 已在进行或已在队列中
            }
            if (current == null) {
                current = key;
                currentIndex = 0;
                rebuildJobState(snap);
                teleportPlayersToSafety(level, snap);
            } else {
                jobQueue.add(key);
            }
            m_77762_();
        }

        /** 阶段一前的准备：清空上一轮状态，标记光照静默区 */
        private void rebuildJobState(Snapshot snap) {
            shellChanges.clear();
            chunksToResend.clear();
            quietChunks.clear();
            filterReleaseTick = -1;
            for (int[] col : snap.columns) {
                // Each snapshotted column adds its chunk, packed as a ChunkPos long, to the set
                // whose light packets the filter drops.
                quietChunks.add(ChunkPos.m_45589_(col[0] >> 4, col[1] >> 4));
            }
        }

        /** 找中心距 pos 最近且 ≤ maxDist 的非空快照中心 */
        private BlockPos nearestSnapshotCenter(BlockPos pos, double maxDist) {
            // Compares squared distances. Starting from maxDist² means only centers within maxDist
            // can win. With maxDist 10, centers at squared distances 81 and 144 leave the first
            // chosen.
            double bestSq = maxDist * maxDist;
            BlockPos best = null;
            for (Map.Entry<Long, Snapshot> e : snapshots.entrySet()) {
                if (e.getValue().columns.isEmpty()) continue;
                BlockPos center = BlockPos.m_122022_(e.getKey());
                double d = center.m_123331_(pos);
                if (d <= bestSq) {
                    bestSq = d;
                    best = center;
                }
            }
            return best;
        }

        void tickRestore(ServerLevel level) {
            // Resends run first, so the chunks queued at the end of phase one are relit and sent
            // on the following tick.
            flushChunkResends(level);
            // The filter is removed once the server tick counter reaches the release tick.
            // Clearing quietChunks also stops any filter that is still attached from dropping
            // packets.
            if (filterReleaseTick >= 0 && level.m_7654_().m_129921_() >= filterReleaseTick) {
                removeLightFilters(level);
                quietChunks.clear();
                filterReleaseTick = -1;
            }
            if (current == null) {
                Long next = jobQueue.poll();
                if (next == null) return;
                Snapshot snap = snapshots.get(next);
                // A queued center whose snapshot is gone or empty is dropped and costs this tick.
                if (snap == null || snap.columns.isEmpty()) {
                    snapshots.remove(next);
                    m_77762_();
                    return;
                }
                current = next;
                currentIndex = 0;
                sweeping = false;
                sweepCols = null;
                sweepIndex = 0;
                rebuildJobState(snap);
                teleportPlayersToSafety(level, snap);
                m_77762_();
            }
            Snapshot snap = snapshots.get(current);
            // If the active snapshot vanished, every runtime state is reset and the filters are
            // removed, so the next tick can take the next job.
            if (snap == null) {
                current = null;
                sweeping = false;
                sweepCols = null;
                shellChanges.clear();
                chunksToResend.clear();
                filterReleaseTick = -1;
                removeLightFilters(level);
                quietChunks.clear();
                m_77762_();
                return;
            }
            // ===== 阶段一: 分批逐列恢复地形, 每 tick 最多 256 列 =====
            if (!sweeping) {
                // Called on every phase-one tick, so players who join during the restore also get
                // the filter.
                ensureLightFilter(level);
                int budget = 256;
                while (budget-- > 0 && currentIndex < snap.columns.size()) {
                    int[] col = snap.columns.get(currentIndex++);
                    int surfaceY = restoredSurfaceY(snap, col);
                    // A column that restores to all air falls back to the level's m_5736_ height.
                    // Example: a surface at 64 gives a shellMinY of 61.
                    int shellMinY = (surfaceY == Integer.MIN_VALUE ? level.m_5736_() : surfaceY) - RESTORE_SHELL_DEPTH_BELOW;
                    restoreColumn(level, snap, col, shellMinY);
                }
                // Shell changes are sent after every batch, so clients see the surface change
                // batch by batch.
                flushShellSync(level);
                if (currentIndex < snap.columns.size()) return; // 本轮未完，下 tick 继续
                // 阶段一完成: 重算周围区块光照, 排队重发区块数据, 宽限期后移除光照过滤器
                TerrainRestoreManager.relightArea(level, BlockPos.m_122022_(current),
                        (int) Math.ceil(snap.radius / 16.0) + 1);
                chunksToResend.addAll(quietChunks);
                filterReleaseTick = level.m_7654_().m_129921_() + RESTORE_FILTER_GRACE_TICKS;
                // 进入第二轮: 尸体剔除
                sweeping = true;
                sweepIndex = 0;
                m_77762_();
            }
            // ===== 阶段二: 扫描中心周围区域，把所有尸体方块替换为空气 =====
            if (sweepCols == null) {
                // The sweep list is built on first use and is not saved, so after a reload it is
                // rebuilt and the sweep restarts from index 0.
                sweepCols = buildSweepColumns(BlockPos.m_122022_(current));
            }
            int sweepBudget = SWEEP_COLUMNS_PER_TICK;
            while (sweepBudget-- > 0 && sweepIndex < sweepCols.size()) {
                sweepCorpseColumn(level, sweepCols.get(sweepIndex++));
            }
            if (sweepIndex < sweepCols.size()) return; // 下 tick 继续
            // 全部完成
            snapshots.remove(current);
            current = null;
            currentIndex = 0;
            sweeping = false;
            sweepCols = null;
            sweepIndex = 0;
            shellChanges.clear();
            chunksToResend.clear();
            m_77762_();
        }

        /**
         * Walks the runs from the start Y upward. A block is written and recorded only when the
         * level's state differs by reference from the palette state, so an unchanged column costs
         * no updates.
         */
        private void restoreColumn(ServerLevel level, Snapshot snap, int[] col, int shellMinY) {
            int x = col[0];
            int z = col[1];
            int y = col[2];
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
            for (int i = 3; i + 1 < col.length; i += 2) {
                BlockState state = snap.palette.get(col[i]);
                int run = col[i + 1];
                for (int n = 0; n < run; n++) {
                    pos.m_142448_(y++);
                    // 仅在当前状态与快照不同时写入
                    if (level.m_8055_(pos) != state) {
                        level.m_7731_(pos, state, RESTORE_SET_FLAGS);
                        recordShellChange(pos, shellMinY);
                    }
                }
            }
        }

        private void recordShellChange(BlockPos pos, int shellMinY) {
            if (pos.m_123342_() < shellMinY) return; // 只记录表层附近的改动
            long sectionKey = SectionPos.m_123209_(pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4);
            // Packs section-local x, z and y into 4 bits each. For (33, 70, -2) the section is (2,
            // 4, -1) and the value is 1<<8 | 14<<4 | 6 = 486. The set drops duplicates.
            short local = (short) ((pos.m_123341_() & 15) << 8 | (pos.m_123343_() & 15) << 4 | (pos.m_123342_() & 15));
            shellChanges.computeIfAbsent(sectionKey, k -> new ShortArraySet()).add(local);
        }

        /** 向正在跟踪该区块的玩家发送累积的表层方块改动 */
        private void flushShellSync(ServerLevel level) {
            if (shellChanges.isEmpty()) return;
            ChunkMap chunkMap = level.m_7726_().f_8325_;
            for (var en : shellChanges.entrySet()) {
                SectionPos sp = SectionPos.m_123184_(en.getKey());
                ChunkPos cp = new ChunkPos(sp.m_123170_(), sp.m_123222_());
                List<ServerPlayer> viewers = chunkMap.m_183262_(cp, false);
                // Sections with no tracking players are skipped, but their changes are still
                // cleared below; those chunks reach clients through the full resend after phase
                // one.
                if (viewers.isEmpty()) continue;
                LevelChunk chunk = level.m_6325_(cp.f_45578_, cp.f_45579_);
                // Converts the absolute section Y into an index into the chunk's section array;
                // indexes outside the array are skipped.
                int sectionIdx = sp.m_123206_() - chunk.m_151560_();
                if (sectionIdx < 0 || sectionIdx >= chunk.m_7103_().length) continue;
                var pkt = new ClientboundSectionBlocksUpdatePacket(sp, en.getValue(),
                        chunk.m_7103_()[sectionIdx]);
                for (ServerPlayer p : viewers) p.f_8906_.m_9829_(pkt);
            }
            shellChanges.clear();
        }

        /** 给所有玩家挂 RestoreLightFilter, 抑制 quietChunks 内区块的光照更新包 */
        private void ensureLightFilter(ServerLevel level) {
            if (quietChunks.isEmpty()) return;
            for (ServerPlayer p : level.m_6907_()) {
                ChannelPipeline pipeline = p.f_8906_.f_9742_.channel().pipeline();
                if (pipeline.get(RESTORE_LIGHT_FILTER_NAME) == null) {
                    // Placed before the "packet_handler" handler, and only when not already
                    // present, so each pipeline gets at most one filter.
                    pipeline.addBefore("packet_handler", RESTORE_LIGHT_FILTER_NAME,
                            new RestoreLightFilter(quietChunks));
                    filteredPipelines.add(pipeline);
                }
            }
        }

        private void removeLightFilters(ServerLevel level) {
            for (ChannelPipeline pipeline : filteredPipelines) {
                // Checks first, because a pipeline may no longer hold the handler by removal time.
                if (pipeline.get(RESTORE_LIGHT_FILTER_NAME) != null) {
                    pipeline.remove(RESTORE_LIGHT_FILTER_NAME);
                }
            }
            filteredPipelines.clear();
        }

        private static final class RestoreLightFilter extends ChannelOutboundHandlerAdapter {
            private final Set<Long> quietChunks;

            RestoreLightFilter(Set<Long> quietChunks) { this.quietChunks = quietChunks; }

            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                if (msg instanceof ClientboundLightUpdatePacket lp) {
                    if (quietChunks.contains(ChunkPos.m_45589_(lp.m_132349_(), lp.m_132352_()))) {
                        // The dropped packet's promise is completed as successful, so the sender
                        // is not given a failed write.
                        promise.setSuccess();
                        return;
                    }
                }
                super.write(ctx, msg, promise);
            }
        }

        /** 对待重发区块重算光照, 完成后把整块数据连同光照重新发给跟踪的玩家 */
        private void flushChunkResends(ServerLevel level) {
            if (chunksToResend.isEmpty()) return;
            ThreadedLevelLightEngine engine = level.m_7726_().m_7827_();
            ChunkMap chunkMap = level.m_7726_().f_8325_;
            // Each chunk is marked not ready, relit asynchronously, then sent whole with its light
            // on the server thread to players tracking it.
            for (long key : chunksToResend) {
                ChunkPos cp = new ChunkPos(key);
                var chunk = level.m_6325_(cp.f_45578_, cp.f_45579_);
                chunk.m_8094_(false);
                engine.m_9353_(chunk, true).thenRun(() ->
                        level.m_7654_().execute(() -> {
                            chunk.m_8094_(true);
                            var pkt = new ClientboundLevelChunkWithLightPacket(chunk, level.m_7726_().m_7827_(), null, null);
                            for (var p : chunkMap.m_183262_(cp, false)) {
                                p.f_8906_.m_9829_(pkt);
                            }
                        }));
            }
            chunksToResend.clear();
        }

        // ============ 第二轮: 尸体剔除 ============

        /** 构建以 center 为圆心、半径 CORPSE_SWEEP_RADIUS 的 (x, z) 列列表，用于扫描尸体。 */
        private static List<BlockPos> buildSweepColumns(BlockPos center) {
            int r = CORPSE_SWEEP_RADIUS;
            // The capacity is sized from the circle's area plus a margin, which avoids resizing
            // for about 321,700 entries.
            List<BlockPos> cols = new ArrayList<>((int)(Math.PI * r * r) + 16);
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dz * dz <= r * r) {
                        cols.add(center.m_7918_(dx, 0, dz));
                    }
                }
            }
            return cols;
        }

        /** 扫一列: 把地表附近的尸体方块替换为空气（不掉落） */
        private void sweepCorpseColumn(ServerLevel level, BlockPos col) {
            // Columns for which level.m_46805_ is false are skipped, and they are not retried.
            if (!level.m_46805_(col)) return;
            // 只扫地表附近 ±4 格
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    col.m_123341_(), col.m_123343_());
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Scans the heightmap top plus or minus 4, clamped into the level's height; a top at
            // 64 covers y 60 to 68.
            int from = Math.max(level.m_141937_(), surfaceY - 4);
            int to = Math.min(level.m_151558_() - 1, surfaceY + 4);
            for (int y = from; y <= to; y++) {
                pos.m_122178_(col.m_123341_(), y, col.m_123343_());
                if (!(level.m_8055_(pos).m_60734_() instanceof ZombieCorpseBlock)) continue;
                // Only corpse blocks are replaced; other blocks in the window are left untouched.
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), SWEEP_SET_FLAGS);
            }
        }

        // ============ 传送 ============

        private void teleportPlayersToSafety(ServerLevel level, Snapshot snap) {
            BlockPos center = BlockPos.m_122022_(snap.centerKey);
            // Distance is horizontal, from the block center, with a 2-block margin. With radius 30
            // the limit is 32, so a player at dx 20, dz 25 (squared distance 1025 > 1024) stays
            // put.
            double limit = snap.radius + 2.0;
            double cx = center.m_123341_() + 0.5;
            double cz = center.m_123343_() + 0.5;
            for (ServerPlayer p : level.m_6907_()) {
                // Players for whom m_6084_ is false or m_5833_ is true are not moved.
                if (!p.m_6084_() || p.m_5833_()) continue;
                double dx = p.m_20185_() - cx;
                double dz = p.m_20189_() - cz;
                if (dx * dx + dz * dz > limit * limit) continue;
                int bx = p.m_146903_();
                int bz = p.m_146907_();
                // The target Y comes from the player's snapshotted column when one exists. A
                // column that restores to all air scans the level downward from just below the
                // snapshot's start. Columns outside the snapshot use the heightmap after the chunk
                // is fetched.
                int[] col = snap.colIndex.get(BlockPos.m_121882_(bx, 0, bz));
                int ty;
                if (col != null) {
                    ty = restoredSurfaceY(snap, col);
                    if (ty == Integer.MIN_VALUE) {
                        ty = scanDownForGround(level, bx, col[2] - 1, bz);
                    }
                } else {
                    level.m_6325_(bx >> 4, bz >> 4);
                    ty = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
                }
                p.m_8127_();
                // Only the height changes; x, z and the view angles are kept.
                p.f_8906_.m_9774_(p.m_20185_(), ty, p.m_20189_(), p.m_146908_(), p.m_146909_());
                p.f_19789_ = 0;
                p.m_5661_(Component.m_237113_("统帅已陨，大地震颤着开始复原……"), true);
            }
        }

        /** 该快照列恢复后的表层 Y（最高一个非空气方块之上一格的 y），没有返回 Integer.MIN_VALUE */
        private int restoredSurfaceY(Snapshot snap, int[] col) {
            // Returns the top of the last run that is not air. With a start of 60 and runs of 2
            // air then 3 stone, the stone covers 62–64 and the result is 65.
            int y = col[2];
            int surface = Integer.MIN_VALUE;
            for (int i = 3; i + 1 < col.length; i += 2) {
                int run = col[i + 1];
                if (!snap.palette.get(col[i]).m_60795_()) {
                    surface = y + run;
                }
                y += run;
            }
            return surface;
        }

        private int scanDownForGround(ServerLevel level, int x, int fromY, int z) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, fromY, z);
            for (int y = fromY; y >= level.m_141937_(); y--) {
                pos.m_142448_(y);
                // Returns one above the first block that is not air, scanning down; if none is
                // found, it returns the level's m_5736_ value plus one.
                if (!level.m_8055_(pos).m_60795_()) return y + 1;
            }
            return level.m_5736_() + 1;
        }

        // ============ 序列化 ============

        static RestoreData load(CompoundTag tag) {
            RestoreData data = new RestoreData();
            // NBT list type 10 holds compound tags; type 11 below holds int arrays.
            for (Tag t : tag.m_128437_("Snapshots", 10)) {
                CompoundTag s = (CompoundTag) t;
                Snapshot snap = new Snapshot(s.m_128454_("Center"), s.m_128459_("Radius"));
                for (int id : s.m_128465_("Palette")) {
                    BlockState state = Block.f_49791_.m_7942_(id);
                    // Ids that map to no block state are restored as air, so the palette indexes
                    // in the columns stay aligned.
                    if (state == null) state = Blocks.f_50016_.m_49966_();
                    snap.palette.add(state);
                    snap.paletteIds.put(state, snap.palette.size() - 1);
                }
                for (Tag c : s.m_128437_("Columns", 11)) {
                    int[] col = ((IntArrayTag) c).m_128648_();
                    snap.columns.add(col);
                    long colKey = BlockPos.m_121882_(col[0], 0, col[1]);
                    snap.seenCols.add(colKey);
                    snap.colIndex.put(colKey, col);
                }
                data.snapshots.put(snap.centerKey, snap);
            }
            // The first saved key that still has a snapshot becomes the active job with the saved
            // progress, and later keys are queued. Keys without a snapshot are dropped. No players
            // are teleported on load.
            long[] queue = tag.m_128467_("Queue");
            int progress = tag.m_128451_("Progress");
            for (long key : queue) {
                if (!data.snapshots.containsKey(key)) continue;
                if (data.current == null) {
                    data.current = key;
                    // The sweep phase is not saved. A job saved during phase two has progress
                    // equal to its column count, so it relights again and restarts the sweep from
                    // the beginning.
                    data.currentIndex = progress;
                    // 重建静默区块集合等运行时状态
                    data.rebuildJobState(data.snapshots.get(key));
                } else {
                    data.jobQueue.add(key);
                }
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Snapshot snap : snapshots.values()) {
                CompoundTag s = new CompoundTag();
                s.m_128356_("Center", snap.centerKey);
                s.m_128347_("Radius", snap.radius);
                int[] palette = new int[snap.palette.size()];
                for (int i = 0; i < palette.length; i++) {
                    palette[i] = Block.f_49791_.m_7447_(snap.palette.get(i));
                }
                s.m_128385_("Palette", palette);
                ListTag cols = new ListTag();
                for (int[] col : snap.columns) {
                    cols.add(new IntArrayTag(col));
                }
                s.m_128365_("Columns", cols);
                list.add(s);
            }
            tag.m_128365_("Snapshots", list);
            // The active job is written first, so load makes it active again ahead of the queued
            // ones.
            long[] queue = new long[(current == null ? 0 : 1) + jobQueue.size()];
            int i = 0;
            if (current != null) queue[i++] = current;
            for (long key : jobQueue) queue[i++] = key;
            tag.m_128388_("Queue", queue);
            tag.m_128405_("Progress", currentIndex);
            return tag;
        }
    }
}
