// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.core.particles;

/** A particle type without options: the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
