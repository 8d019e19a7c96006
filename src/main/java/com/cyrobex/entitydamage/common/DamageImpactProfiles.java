/*
 * Turns damage sources and fall speeds into VoxelDamageState impact profiles and applies the heavy
 * multi-point impact for direct explosive projectile hits. fromSource picks a profile by damage
 * type: explosion-tagged damage becomes the direct explosive profile when the direct or causing
 * entity's type path matches one of four substrings, a milder explosive profile otherwise, and any
 * other damage a bullet profile. applyDirectExplosiveImpact stamps six impacts into one body part
 * around the hit voxel: one at the hit with the full profile and five at scaled offsets with
 * weaker ones.
 */
package com.cyrobex.entitydamage.common;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class DamageImpactProfiles {
    /**
     * Voxel-unit offsets for the six samples; the first is the hit voxel itself, and each offset,
     * scaled by 0.18, is also added to the impact step.
     */
    private static final double[][] DIRECT_EXPLOSIVE_OFFSETS = {
        { 0.0D, 0.0D, 0.0D },
        { 1.35D, 0.20D, 0.15D },
        { -1.05D, -0.55D, 0.35D },
        { 0.35D, 1.05D, -0.95D },
        { -0.45D, 0.70D, 1.10D },
        { 0.55D, -1.15D, -0.30D }
    };

    private DamageImpactProfiles() {
    }

    /**
     * Example: a non-direct explosion of 10 gives explosive(10, 2.0, 1.45, false).
     */
    public static VoxelDamageState.ImpactProfile fromSource(DamageSource source, Entity direct, float amount, boolean ragdoll) {
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            if (isDirectExplosiveProjectile(source, direct)) {
                return directExplosiveProfile(amount);
            }
            return VoxelDamageState.ImpactProfile.explosive(amount, 0.8D + amount * 0.12D, 1.25D + amount * 0.02D, false);
        }

        return VoxelDamageState.ImpactProfile.bullet(amount);
    }

    /**
     * Damage is floored at 30, so amount 10 gives explosive(30, 41.0, 32.2, true, true).
     */
    public static VoxelDamageState.ImpactProfile directExplosiveProfile(float amount) {
        return VoxelDamageState.ImpactProfile.explosive(Math.max(amount, 30.0F), 30.0D + amount * 1.1D, 28.0D + amount * 0.42D, true, true);
    }

    public static boolean applyDirectExplosiveImpact(VoxelDamageState state, VoxelHitResolver.ResolvedHit hit, float amount) {
        return applyDirectExplosiveImpact(state, hit.part(), hit.voxelX(), hit.voxelY(), hit.voxelZ(), hit.stepX(), hit.stepY(), hit.stepZ(), hit.material(), amount);
    }

    /**
     * Offsets stretch by 1.05 plus up to 2.4, so amount 20 gives 2.65. Samples are kept 0.15
     * inside the part and their indices clamped to the grid. The first sample reuses the hit's
     * material, while the others read their own. All six calls run, and any change makes the
     * result true.
     */
    public static boolean applyDirectExplosiveImpact(VoxelDamageState state, VoxelBodyPart part, double voxelX, double voxelY, double voxelZ, double stepX, double stepY, double stepZ, VoxelHitResolver.HitMaterial material, float amount) {
        boolean changed = false;
        double offsetScale = 1.05D + Math.min(2.4D, amount * 0.08D);
        for (int i = 0; i < DIRECT_EXPLOSIVE_OFFSETS.length; i++) {
            double[] offset = DIRECT_EXPLOSIVE_OFFSETS[i];
            double sampleX = clampVoxel(part.sizeX(), voxelX + offset[0] * offsetScale);
            double sampleY = clampVoxel(part.sizeY(), voxelY + offset[1] * offsetScale);
            double sampleZ = clampVoxel(part.sizeZ(), voxelZ + offset[2] * offsetScale);
            int sampleIndex = part.index(
                Mth.clamp(Mth.floor(sampleX), 0, part.sizeX() - 1),
                Mth.clamp(Mth.floor(sampleY), 0, part.sizeY() - 1),
                Mth.clamp(Mth.floor(sampleZ), 0, part.sizeZ() - 1)
            );
            VoxelHitResolver.HitMaterial sampleMaterial = i == 0 ? material : state.materialAt(part, sampleIndex);
            // Secondary damage falls by 0.08 per index from 0.82 with a floor of 10: amount 20
            // gives 14.8 at index 1 and 8.4, raised to 10, at index 5.
            VoxelDamageState.ImpactProfile profile = i == 0
                ? directExplosiveProfile(amount)
                : VoxelDamageState.ImpactProfile.explosive(Math.max(amount * (0.82F - i * 0.08F), 10.0F), 8.0D + amount * 0.42D, 7.5D + amount * 0.18D, true, true);
            changed |= state.applyImpact(part, sampleX, sampleY, sampleZ, stepX + offset[0] * 0.18D, stepY + offset[1] * 0.18D, stepZ + offset[2] * 0.18D, sampleMaterial, profile);
        }
        return changed;
    }

    public static VoxelDamageState.ImpactProfile fallImpact(double impactSpeed) {
        // Example: speed 1.5 gives damage 6.3, a second value of 0.78 and a third of 0.1225;
        // damage never goes below 2.
        float pseudoDamage = (float) Math.max(2.0D, impactSpeed * 4.2D);
        return VoxelDamageState.ImpactProfile.blunt(pseudoDamage, Math.max(0.18D, impactSpeed * 0.52D), 0.10D + Math.min(0.22D, impactSpeed * 0.015D));
    }

    public static boolean isDirectExplosiveProjectile(Entity direct) {
        return isExplosiveProjectileEntity(direct);
    }

    public static boolean isDirectExplosiveProjectile(DamageSource source, Entity direct) {
        if (isExplosiveProjectileEntity(direct)) {
            return true;
        }
        // Fall back to the causing entity of the source.
        return isExplosiveProjectileEntity(source.getEntity());
    }

    /**
     * A null entity or missing type key gives false; otherwise the lowercased type path is checked
     * for any of four substrings.
     */
    private static boolean isExplosiveProjectileEntity(Entity direct) {
        if (direct == null) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType());
        if (key == null) {
            return false;
        }

        String path = key.getPath().toLowerCase();
        return path.contains("rocket")
            || path.contains("grenade")
            || path.contains("rpg")
            || path.contains("m320");
    }

    /**
     * Keeps a coordinate 0.15 inside 0 to size; for size 0 the upper bound is raised to 0.15, so
     * the range never inverts.
     */
    private static double clampVoxel(int size, double value) {
        return Mth.clamp(value, 0.15D, Math.max(0.15D, size - 0.15D));
    }
}
