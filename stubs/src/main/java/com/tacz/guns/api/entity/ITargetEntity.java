// Stand-in for TACZ, written from this mod's calls.
package com.tacz.guns.api.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

/** An entity that takes a bullet hit itself instead of being hurt by it. */
public interface ITargetEntity {
    void onProjectileHit(Entity projectile, EntityHitResult result, DamageSource source, float amount);
}
