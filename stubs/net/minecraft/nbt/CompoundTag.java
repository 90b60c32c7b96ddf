// Stand-in for Minecraft's compound NBT tag: named int values.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * This stub stores int values only, while Minecraft's compound tag holds tags of any type.
 */
public final class CompoundTag {
    private final Map<String, Integer> values = new LinkedHashMap<>();

    public int getInt(String key) { Integer v = values.get(key); return v == null ? 0 : v; }
    public void putInt(String key, int value) { values.put(key, value); }
    public Set<String> getAllKeys() { return values.keySet(); }

    public CompoundTag copy() {
        CompoundTag tag = new CompoundTag();
        tag.values.putAll(values);
        return tag;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
