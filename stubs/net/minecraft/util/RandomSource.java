// Stand-in for Minecraft's random source, backed by java.util.Random (seeds drawn from a fixed-seed sequence).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return create(JavaRandom.SEEDS.nextLong()); }
    static RandomSource create(long seed) { return new JavaRandom(new Random(seed)); }

    final class JavaRandom implements RandomSource {
        static final Random SEEDS = new Random(0L);
        private final Random random;

        JavaRandom(Random random) { this.random = random; }
    }
}
