// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
