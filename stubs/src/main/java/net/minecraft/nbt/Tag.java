// Stand-in for the game's NBT Tag: a value kept in memory.
package net.minecraft.nbt;

public interface Tag {
}
