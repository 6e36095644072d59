// Stand-in for the game's CompoundTag: named values kept in memory; a missing value reads as 0 or empty.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new HashMap<>();

    public void m_128356_(String key, long value) { values.put(key, value); }
    public void m_128347_(String key, double value) { values.put(key, value); }
    public void m_128405_(String key, int value) { values.put(key, value); }
    public void m_128385_(String key, int[] value) { values.put(key, value); }
    public void m_128388_(String key, long[] value) { values.put(key, value); }
    public void m_128365_(String key, Tag value) { values.put(key, value); }

    public long m_128454_(String key) { return values.get(key) instanceof Long v ? v : 0; }
    public double m_128459_(String key) { return values.get(key) instanceof Double v ? v : 0; }
    public int m_128451_(String key) { return values.get(key) instanceof Integer v ? v : 0; }
    public int[] m_128465_(String key) { return values.get(key) instanceof int[] v ? v : new int[0]; }
    public long[] m_128467_(String key) { return values.get(key) instanceof long[] v ? v : new long[0]; }
    /**
     * The type argument is ignored here; the game gives an empty list when a non-empty list holds
     * another element type.
     */
    public ListTag m_128437_(String key, int type) { return values.get(key) instanceof ListTag v ? v : new ListTag(); }
}
