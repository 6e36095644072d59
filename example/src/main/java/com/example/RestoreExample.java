/*
 * Lays flat stone and dirt terrain and has TerrainRestoreManager snapshot a disc of radius 12
 * around the origin, column by column. It then blasts the disc out, scatters corpse blocks and
 * asks the manager to restore the area. The mod is built first so that its tick listener is
 * registered, and 400 server ticks then drive the restore. The output compares the disc with
 * laid(y) before and after, and reports which corpses survive, where the players stand and which
 * packets each player received.
 */
package com.example;

import com.example.block.ZombieCorpseBlock;
import com.example.entity.TerrainRestoreManager;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Plays the host and the rest of the mod: lays terrain, damages it, and lets the mod restore it. */
public class RestoreExample {

    static final Block STONE = new Block();
    static final Block DIRT = new Block();
    static final Block CORPSE = new ZombieCorpseBlock();
    static final int RADIUS = 12;

    public static void main(String[] args) {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server);
        new ExampleMod();

        for (int x = -48; x < 48; x++) {
            for (int z = -48; z < 48; z++) {
                // Stone on y 50 to 59 and dirt on 60 to 62, so the surface is at 63.
                for (int y = 50; y < 63; y++) level.m_7731_(new BlockPos(x, y, z), laid(y), 3);
            }
        }
        BlockPos center = new BlockPos(0, 63, 0);
        // This player stands in the crater; the other is 125 chunks away, beyond the chunk map's
        // view distance of 10.
        ServerPlayer inside = new ServerPlayer(level, 3.5, 55, 2.5);
        ServerPlayer outside = new ServerPlayer(level, 2000.5, 63, 0.5);

        // The rest of the mod: snapshot the disc, then blast a crater and leave corpses.
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                // (12, 0) gives 144 and is in the disc; (9, 8) gives 145 and is out.
                if (x * x + z * z <= RADIUS * RADIUS) {
                    // Each column is recorded before it is dug, so the snapshot holds the laid
                    // terrain and not the crater.
                    TerrainRestoreManager.snapshotColumn(level, center, RADIUS, x, z, 40, 80);
                    for (int y = 55; y < 63; y++) level.m_7731_(new BlockPos(x, y, z), air(), 3);
                }
            }
        }
        // Two corpses lie in the crater; the other three lie on the surface outside the disc.
        BlockPos[] corpses = {new BlockPos(0, 55, 0), new BlockPos(5, 55, -4), new BlockPos(30, 63, 0),
                new BlockPos(0, 63, -40), new BlockPos(400, 63, 0)};
        for (BlockPos p : corpses) level.m_7731_(p, CORPSE.m_49966_(), 3);

        System.out.println("disc blocks differing from the laid terrain before: " + differing(level));
        System.out.println("inside player before: y=" + inside.y + " message=" + inside.message);
        System.out.println("startRestoreNearest near the center: "
                + TerrainRestoreManager.startRestoreNearest(level, new BlockPos(2, 60, 1), 16));
        // No snapshot lies near this point, and the tests expect false in that case.
        System.out.println("startRestoreNearest far from any snapshot: "
                + TerrainRestoreManager.startRestoreNearest(level, new BlockPos(500, 63, 500), 16));
        // Dereferences message, relying on the start having messaged the living player inside the
        // area.
        System.out.println("inside player after the start: y=" + inside.y + " message=" + inside.message.text());
        System.out.println("outside player: y=" + outside.y + " message=" + outside.message);

        for (int t = 0; t < 400; t++) server.tick();

        System.out.println("disc blocks differing from the laid terrain after: " + differing(level));
        for (BlockPos p : corpses) {
            // (5, 55, -4) gives the square root of 105, which prints as 10.
            System.out.println("corpse at " + p.m_123341_() + "," + p.m_123342_() + "," + p.m_123343_() + " ("
                    + Math.round(Math.sqrt(p.m_123331_(center))) + " blocks from the center) left: "
                    + (level.m_8055_(p).m_60734_() instanceof ZombieCorpseBlock));
        }
        for (ServerPlayer p : new ServerPlayer[] {inside, outside}) {
            Map<String, Integer> counts = new TreeMap<>();
            for (Object packet : p.received()) counts.merge(packet.getClass().getSimpleName(), 1, Integer::sum);
            System.out.println((p == inside ? "inside" : "outside") + " player received: " + counts
                    + "; light filter still in pipeline: "
                    + (p.f_8906_.f_9742_.channel().pipeline().get("terrain_restore_light_filter") != null));
        }
    }

    static BlockState laid(int y) {
        return y >= 50 && y < 60 ? STONE.m_49966_() : y >= 60 && y < 63 ? DIRT.m_49966_() : air();
    }

    static BlockState air() {
        return Blocks.f_50016_.m_49966_();
    }

    static int differing(ServerLevel level) {
        int n = 0;
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                for (int y = 40; y <= 80 && x * x + z * z <= RADIUS * RADIUS; y++) {
                    // Identity comparison works because each block has one shared default state.
                    if (level.m_8055_(new BlockPos(x, y, z)) != laid(y)) n++;
                }
            }
        }
        return n;
    }
}
