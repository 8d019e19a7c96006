// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.util;

import java.util.Random;

/** Random numbers backed by java.util.Random (seeded runs repeat). */
public interface RandomSource {
    /**
     * Both factories wrap java.util.Random, whereas Minecraft's create methods return the game's
     * own generator classes.
     */
    static RandomSource create() {
        return new JavaRandomSource(new Random());
    }

    static RandomSource create(long seed) {
        return new JavaRandomSource(new Random(seed));
    }

    double m_188500_();

    float m_188501_();

    int m_188503_(int bound);

    boolean nextBoolean();

    /** Internal: gaussian with mean 0 and deviation 1 (particle spread). */
    double nextGaussian();

    default double nextDouble() {
        return m_188500_();
    }

    default float nextFloat() {
        return m_188501_();
    }

    default int nextInt(int bound) {
        return m_188503_(bound);
    }

    final class JavaRandomSource implements RandomSource {
        private final Random random;

        JavaRandomSource(Random random) {
            this.random = random;
        }

        @Override
        public double m_188500_() {
            return this.random.nextDouble();
        }

        @Override
        public float m_188501_() {
            return this.random.nextFloat();
        }

        @Override
        public int m_188503_(int bound) {
            return this.random.nextInt(bound);
        }

        @Override
        public boolean nextBoolean() {
            return this.random.nextBoolean();
        }

        @Override
        public double nextGaussian() {
            return this.random.nextGaussian();
        }
    }
}
