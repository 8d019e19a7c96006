// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    /** The particle type these options are for (the client's particle engine picks the provider by it). */
    ParticleType<?> getType();
}
