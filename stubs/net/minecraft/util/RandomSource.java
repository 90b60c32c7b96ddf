// Stand-in for Minecraft's random source; the mod only creates one to hand to a sound.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() { return new RandomSource() {}; }
}
