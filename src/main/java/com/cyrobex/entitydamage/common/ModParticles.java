/*
 * Registers one particle type, blood_drop, in the entity_damage namespace; BLOOD_DROP resolves
 * only once PARTICLE_TYPES has been attached to an event bus.
 */
package com.cyrobex.entitydamage.common;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModParticles {
  public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
      DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "entity_damage");

  public static final RegistryObject<SimpleParticleType> BLOOD_DROP =
      PARTICLE_TYPES.register("blood_drop", () -> new SimpleParticleType(true));

  private ModParticles() {}
}
