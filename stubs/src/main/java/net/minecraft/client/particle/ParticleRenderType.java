// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.particle;

/** How a particle is drawn: one sheet type per name. */
public final class ParticleRenderType {
    /** PARTICLE_SHEET_OPAQUE */
    public static final ParticleRenderType f_107430_ = new ParticleRenderType("particle_sheet_opaque");

    private final String name;

    private ParticleRenderType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
