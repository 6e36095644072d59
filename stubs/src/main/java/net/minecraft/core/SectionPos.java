// Stand-in for the game's SectionPos: a 16x16x16 section position, packed to a long and back.
package net.minecraft.core;

public class SectionPos {
    private final int x, y, z;

    private SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123170_() { return x; }
    public int m_123206_() { return y; }
    public int m_123222_() { return z; }

    public static long m_123209_(int x, int y, int z) {
        return (x & 0x3FFFFFL) << 42 | (z & 0x3FFFFFL) << 20 | (y & 0xFFFFFL);
    }

    public static SectionPos m_123184_(long key) {
        return new SectionPos((int) (key >> 42), (int) (key << 44 >> 44), (int) (key << 22 >> 42));
    }
}
