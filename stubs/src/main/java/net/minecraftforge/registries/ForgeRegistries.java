// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.entity.EntityType;

public class ForgeRegistries {
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>();
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = new ForgeRegistry<>();

    private ForgeRegistries() {
    }

    /** Internal: every registry, in the order RegisterEvent is fired for them. */
    public static List<IForgeRegistry<?>> all() {
        return List.of(ENTITY_TYPES, PARTICLE_TYPES);
    }
}
