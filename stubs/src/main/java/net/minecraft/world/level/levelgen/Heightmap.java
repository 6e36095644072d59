// Stand-in for the game's Heightmap: its type names; ServerLevel computes the height.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types { MOTION_BLOCKING_NO_LEAVES }
}
