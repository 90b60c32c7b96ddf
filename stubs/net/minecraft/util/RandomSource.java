// Stand-in for Minecraft's random source, backed by java.util.Random (seeds drawn from a fixed-seed sequence).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return create(JavaRandom.SEEDS.nextLong()); }
    static RandomSource create(long seed) { return new JavaRandom(new Random(seed)); }

    int nextInt(int bound);
    long nextLong();
    float nextFloat();
    double nextDouble();

    final class JavaRandom implements RandomSource {
        static final Random SEEDS = new Random(0L);
        private final Random random;

        JavaRandom(Random random) { this.random = random; }

        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
    }
}
