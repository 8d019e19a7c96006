// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.renderer;

import java.util.Objects;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.resources.ResourceLocation;

/** A render type: a name and, for textured ones, the texture drawn with. Equal by value. */
public class RenderType {
    private static final RenderType LINES = new RenderType("lines", null);
    private static final ResourceLocation PARTICLE_ATLAS = new ResourceLocation("minecraft", "textures/atlas/particles.png");

    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** entityCutoutNoCull */
    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

    /** entityTranslucent */
    public static RenderType m_110473_(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    /** lines */
    public static RenderType m_110504_() {
        return LINES;
    }

    /** Particles of one sheet type: drawn from the particle atlas. */
    public static RenderType particle(ParticleRenderType type) {
        return new RenderType(type.name(), PARTICLE_ATLAS);
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && type.name.equals(name) && Objects.equals(type.texture, texture);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + Objects.hashCode(texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
