/*
 * Tests TerrainRestoreManager one job at a time: ticking, snapshotting, starting, nearest lookup,
 * restoring over ticks with client sync, relighting and surviving a reload. The mod is constructed
 * once for the class, so its listener sits on the shared static event bus, while each test gets a
 * fresh server and level from the instance fields. Time moves only through server.tick(). Most
 * tests lay stone with snapshotAndDig and judge a restore by restoredColumns.
 */
package com.example.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.example.ExampleMod;
import com.example.block.ZombieCorpseBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TerrainRestoreManagerTest {

    static final Block STONE = new Block();
    static final Block DIRT = new Block();
    static final Block CORPSE = new ZombieCorpseBlock();
    static final Block AIR = Blocks.f_50016_;
    static final BlockPos CENTER = new BlockPos(0, 60, 0);
    static final String FILTER = "terrain_restore_light_filter";

    final MinecraftServer server = new MinecraftServer();
    final ServerLevel level = new ServerLevel(server);

    @BeforeAll
    static void startMod() {
        new ExampleMod();
    }

    // ---- job 0: start ----

    @Test
    void serverTickAdvancesRestoresOfEveryLevelOnItsEndPhase() {
        // A second level on the same server, so that one tick event must advance the restores in
        // both levels.
        ServerLevel other = new ServerLevel(server);
        for (ServerLevel l : List.of(level, other)) {
            snapshotAndDig(l, CENTER, 10, 10);
            TerrainRestoreManager.startRestore(l, CENTER);
        }
        // This posts only a start-phase event, and the test expects no column to be restored until
        // the end phase that server.tick() also posts.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        assertEquals(0, restoredColumns(level, CENTER, 10));
        server.tick();
        assertEquals(256, restoredColumns(level, CENTER, 10));
        assertEquals(256, restoredColumns(other, CENTER, 10));
    }

    // ---- job 1: snapshot ----

    @Test
    void snapshotRecordsTheColumnWithCorpsesAsAir() {
        for (int y = 50; y < 58; y++) set(level, 3, y, 4, STONE);
        set(level, 3, 58, 4, DIRT);
        set(level, 3, 59, 4, CORPSE);
        TerrainRestoreManager.snapshotColumn(level, CENTER, 8, 3, 4, 50, 70);
        // The snapshotted column is emptied and stone is placed at 65, inside the recorded range
        // of 50 to 70. The restore is expected to write the recorded air there and at the corpse's
        // place.
        for (int y = 50; y < 60; y++) set(level, 3, y, 4, AIR);
        set(level, 3, 65, 4, STONE);
        TerrainRestoreManager.startRestore(level, CENTER);
        server.tick();
        for (int y = 50; y < 58; y++) assertSame(STONE, block(level, 3, y, 4));
        assertSame(DIRT, block(level, 3, 58, 4));
        assertSame(AIR, block(level, 3, 59, 4));
        assertSame(AIR, block(level, 3, 65, 4));
    }

    @Test
    void snapshotClampsToBuildLimitsAndKeepsFirstColumnAndRadius() {
        // y 400 to 500 lies wholly above the build top of 320. The test expects that this call,
        // and the repeat with radius 50, leave nothing that a restore from CENTER could start.
        TerrainRestoreManager.snapshotColumn(level, CENTER, 2, 0, 0, 400, 500);
        TerrainRestoreManager.snapshotColumn(level, CENTER, 50, 0, 0, 50, 70);
        assertFalse(TerrainRestoreManager.startRestoreNearest(level, CENTER, 10));

        for (int y = 50; y < 60; y++) set(level, 5, y, 0, STONE);
        // Column (5, 0) is snapshotted with stone at 59 and then again with dirt there. The
        // expected stone shows that the first record of a column wins.
        TerrainRestoreManager.snapshotColumn(level, CENTER, 50, 5, 0, 50, 70);
        set(level, 5, 59, 0, DIRT);
        TerrainRestoreManager.snapshotColumn(level, CENTER, 50, 5, 0, 50, 70);
        set(level, 5, 59, 0, AIR);
        // At x 5.5 this player lies outside the radius of 2 kept from the first call, so it is
        // expected to stay at y 70.
        ServerPlayer player = new ServerPlayer(level, 5.5, 70, 0.5);
        TerrainRestoreManager.startRestore(level, CENTER);
        server.tick();
        assertSame(STONE, block(level, 5, 59, 0));
        assertEquals(70, player.y);
    }

    // ---- job 2: start a restore ----

    @Test
    void startMovesLivingPlayersNearTheAreaToTheRestoredSurface() {
        // Stone is recorded on 50 to 59, so the restored surface is y 60, where the near player is
        // expected to land. The player at x 7.5 lies outside the area, and the spectator is left
        // alone.
        snapshotAndDig(level, CENTER, 4, 4);
        ServerPlayer near = new ServerPlayer(level, 1.5, 55, 1.5);
        ServerPlayer beyond = new ServerPlayer(level, 7.5, 55, 0.5);
        ServerPlayer spectator = new ServerPlayer(level, 1.5, 55, 1.5);
        spectator.spectator = true;
        TerrainRestoreManager.startRestore(level, CENTER);
        assertEquals(60, near.y);
        assertNotNull(near.message);
        assertEquals(55, beyond.y);
        assertEquals(55, spectator.y);
    }

    @Test
    void busyStartQueuesTheCenterAndItsPlayerLandsOnGroundBelowAnEmptyColumn() {
        snapshotAndDig(level, CENTER, 10, 10);
        BlockPos second = new BlockPos(100, 60, 0);
        for (int y = 50; y < 60; y++) set(level, 100, y, 0, STONE);
        TerrainRestoreManager.snapshotColumn(level, second, 4, 100, 0, 70, 80);
        ServerPlayer player = new ServerPlayer(level, 100.5, 75, 0.5);
        TerrainRestoreManager.startRestore(level, CENTER);
        // This start comes while the first restore is still running, so it is expected to wait:
        // after three ticks the player at 75 has not moved. Later it lands on the stone top at 60,
        // below the all-air column.
        TerrainRestoreManager.startRestore(level, second);
        tick(3);
        assertEquals(75, player.y);
        tick(400);
        assertEquals(60, player.y);
    }

    // ---- job 3: nearest ----

    @Test
    void startRestoreNearestStartsTheClosestSnapshotWithinReach() {
        BlockPos far = new BlockPos(40, 60, 0);
        snapshotAndDig(level, CENTER, 2, 2);
        snapshotAndDig(level, far, 2, 2);
        // (20, 60, 100) is about 102 blocks from both centers, beyond the reach of 50. (30, 60, 0)
        // is 10 blocks from far and 30 from CENTER, so far is the one restored.
        assertFalse(TerrainRestoreManager.startRestoreNearest(level, new BlockPos(20, 60, 100), 50));
        assertTrue(TerrainRestoreManager.startRestoreNearest(level, new BlockPos(30, 60, 0), 50));
        server.tick();
        assertEquals(16, restoredColumns(level, far, 2));
        assertEquals(0, restoredColumns(level, CENTER, 2));
    }

    // ---- job 4: restore over ticks ----

    @Test
    void restoreSyncsClientsFiltersLightAndSweepsCorpses() {
        snapshotAndDig(level, CENTER, 10, 10);
        for (int y = 40; y < 60; y++) set(level, 30, y, 0, STONE);
        set(level, 30, 50, 0, CORPSE);
        set(level, 20, 60, 0, CORPSE);
        set(level, 330, 60, 0, CORPSE);
        ServerPlayer viewer = new ServerPlayer(level, 0.5, 60, 0.5);
        TerrainRestoreManager.startRestore(level, CENTER);

        server.tick();
        int changes = 0;
        for (Object p : viewer.received()) {
            ClientboundSectionBlocksUpdatePacket sp = (ClientboundSectionBlocksUpdatePacket) p;
            // Section y 3 spans 48 to 63, so local y 9 to 11 from pos & 15 are world y 57 to 59.
            // 768 is those 3 layers over 256 columns.
            assertEquals(3, sp.section.m_123206_());
            for (short pos : sp.positions) assertTrue((pos & 15) >= 9 && (pos & 15) <= 11);
            for (var state : sp.states) assertSame(STONE.m_49966_(), state);
            changes += sp.positions.length;
        }
        assertEquals(256 * 3, changes);
        assertNotNull(viewer.f_8906_.f_9742_.channel().pipeline().get(FILTER));

        tick(3);
        List<Object> received = viewer.received();
        // Counts light packets for chunks outside the four with x and z in -1..0. All 21 light
        // packets are of that kind, while those four chunks get whole chunk packets instead.
        assertEquals(21, received.stream().filter(p -> p instanceof ClientboundLightUpdatePacket lp
                && (lp.m_132349_() < -1 || lp.m_132349_() > 0 || lp.m_132352_() < -1 || lp.m_132352_() > 0)).count());
        assertEquals(21, count(viewer, ClientboundLightUpdatePacket.class));
        assertEquals(4, count(viewer, ClientboundLevelChunkWithLightPacket.class));
        // After 1 + 3 + 27 = 31 ticks the filter is still installed, and the next tick is expected
        // to remove it.
        tick(27);
        assertNotNull(viewer.f_8906_.f_9742_.channel().pipeline().get(FILTER));
        server.tick();
        assertNull(viewer.f_8906_.f_9742_.channel().pipeline().get(FILTER));

        tick(400);
        assertEquals(400, restoredColumns(level, CENTER, 10));
        // (20, 60, 0) lies outside the square of x -10 to 9 yet is expected to be swept, while the
        // buried corpse and the one at x 330 stay.
        assertSame(AIR, block(level, 20, 60, 0));
        assertSame(CORPSE, block(level, 30, 50, 0));
        assertSame(CORPSE, block(level, 330, 60, 0));
        assertFalse(TerrainRestoreManager.startRestoreNearest(level, CENTER, 10));
    }

    // ---- job 5: relight ----

    @Test
    void relightAreaSendsEachChunksLightToItsTrackers() {
        ServerPlayer tracker = new ServerPlayer(level, 0.5, 60, 0.5);
        ServerPlayer away = new ServerPlayer(level, 2000.5, 60, 0.5);
        // Radius 1 covers 3 by 3 = 9 chunks. The player at x 2000 is 125 chunks away, beyond the
        // view distance of 10, so it gets no light.
        assertEquals(9, TerrainRestoreManager.relightArea(level, CENTER, 1));
        server.tick();
        assertEquals(9, count(tracker, ClientboundLightUpdatePacket.class));
        assertEquals(0, count(away, ClientboundLightUpdatePacket.class));
    }

    // ---- job 6: state across a restart ----

    @Test
    void restoreSavedHalfWayResumesFromItsProgressAfterReload() {
        BlockPos queued = new BlockPos(100, 60, 0);
        snapshotAndDig(level, CENTER, 10, 10);
        snapshotAndDig(level, queued, 1, 1);
        TerrainRestoreManager.startRestore(level, CENTER);
        TerrainRestoreManager.startRestore(level, queued);
        server.tick();
        level.reloadData();
        server.tick();
        assertEquals(400, restoredColumns(level, CENTER, 10));
        tick(400);
        assertEquals(4, restoredColumns(level, queued, 1));
    }

    /** Lays stone from y 50 to 59 on the square of side 2 * half around c, snapshots it, then digs out 55 to 59. */
    static void snapshotAndDig(ServerLevel l, BlockPos c, int half, double radius) {
        // Columns run from c - half to c + half - 1, so half 10 gives x and z from -10 to 9, which
        // is 400 columns.
        for (int x = c.m_123341_() - half; x < c.m_123341_() + half; x++) {
            for (int z = c.m_123343_() - half; z < c.m_123343_() + half; z++) {
                for (int y = 50; y < 60; y++) set(l, x, y, z, STONE);
                TerrainRestoreManager.snapshotColumn(l, c, radius, x, z, 50, 70);
                for (int y = 55; y < 60; y++) set(l, x, y, z, AIR);
            }
        }
    }

    static int restoredColumns(ServerLevel l, BlockPos c, int half) {
        int n = 0;
        for (int x = c.m_123341_() - half; x < c.m_123341_() + half; x++) {
            for (int z = c.m_123343_() - half; z < c.m_123343_() + half; z++) {
                // y 59 is the top dug layer, so stone there means the column was restored.
                if (block(l, x, 59, z) == STONE) n++;
            }
        }
        return n;
    }

    static void set(ServerLevel l, int x, int y, int z, Block b) {
        l.m_7731_(new BlockPos(x, y, z), b.m_49966_(), 3);
    }

    static Block block(ServerLevel l, int x, int y, int z) {
        return l.m_8055_(new BlockPos(x, y, z)).m_60734_();
    }

    static long count(ServerPlayer p, Class<?> type) {
        // received() drains the channel into the player's list, so counts cover every packet since
        // the player was made.
        return p.received().stream().filter(type::isInstance).count();
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }
}
