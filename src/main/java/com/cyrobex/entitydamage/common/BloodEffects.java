/*
 * Spawns blood-drop particles and blood decal entities on the server for impacts, explosions,
 * bleeding, falls and ground trails. Each public entry point scales particle count, spread and
 * speed from the damage amount or impact speed. Most entry points then pass candidate decal spots
 * to trySpawnDecal, which ray-casts for a block surface; the block-hit trail overload goes
 * straight to spawnDecalOnSurface. spawnDecalOnSurface lifts the point off the face, rejects
 * crowded spots through isDecalClusterSaturated, randomizes the decal's look and adds the entity
 * to the level.
 */
package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.common.entity.BloodDecalEntity;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BloodEffects {
    /**
     * The saturation check stops as soon as it has counted this many same-face decals nearby, so
     * with four already present a new one is refused.
     */
    private static final int MAX_DECALS_PER_CLUSTER = 4;
    /**
     * Half-width of the cube searched for neighbouring decals, giving a box 0.68 blocks on each
     * side.
     */
    private static final double DECAL_CLUSTER_RADIUS = 0.34D;
    /**
     * Squared distance within which an existing same-face decal counts as a duplicate, roughly
     * 0.134 blocks.
     */
    private static final double DECAL_DUPLICATE_DISTANCE_SQ = 0.018D;

    private BloodEffects() {
    }

    /**
     * Example: amount 5 gives clamp(4 + 4) = 8 particles, spread 0.02 + 0.02 = 0.04 and speed 0.18
     * + 0.05 = 0.23.
     */
    public static void spawnImpactBlood(ServerLevel level, Vec3 hitPos, Vec3 impactVelocity, float amount) {
        // A near-zero velocity cannot be normalized, so +Z stands in as the direction.
        Vec3 direction = impactVelocity.lengthSqr() > 1.0E-6 ? impactVelocity.normalize() : new Vec3(0.0, 0.0, 1.0);

        int particleCount = Mth.clamp(4 + Mth.floor(amount * 0.9F), 4, 14);
        double spread = 0.02 + Math.min(0.08, amount * 0.004);
        double dx = -direction.x * spread;
        // The vertical spread never drops below 0.02: with direction.y = 1 and spread 0.04 the raw
        // value is -0.02, which is raised to 0.02.
        double dy = Math.max(0.02, -direction.y * spread + 0.02);
        double dz = -direction.z * spread;
        level.sendParticles(ModParticles.BLOOD_DROP.get(), hitPos.x, hitPos.y, hitPos.z, particleCount, dx, dy, dz, 0.18 + Math.min(0.2, amount * 0.01));

        // Two decal attempts, or three at 10 damage and above, and each attempt is skipped on an
        // even-odds roll, so a hit may leave no decal.
        int decalCount = amount >= 10.0F ? 3 : 2;
        for (int i = 0; i < decalCount; i++) {
            if (level.random.nextFloat() > 0.5F) {
                continue;
            }

            // The decal point is scattered up to 0.29 along a random tangent of the hit direction
            // plus a small box jitter, and it is cast opposite the impact velocity, tilted
            // slightly sideways.
            Vec3 tangent = randomPlaneVector(level, direction);
            Vec3 decalPos = hitPos.add(
                tangent.scale((level.random.nextDouble() - 0.5) * 0.58)
                    .add(
                        (level.random.nextDouble() - 0.5) * 0.22,
                        (level.random.nextDouble() - 0.5) * 0.12,
                        (level.random.nextDouble() - 0.5) * 0.22
                    )
            );
            Vec3 impactDir = direction.scale(-1.0)
                .add(tangent.scale((level.random.nextDouble() - 0.5) * 0.35));
            float decalSize = 0.14F + level.random.nextFloat() * 0.16F;
            // Lifetime is 30 to 69 seconds at 20 ticks each, so 600 to 1380 ticks.
            int lifeTicks = 20 * (30 + level.random.nextInt(40));
            trySpawnDecal(level, decalPos, impactDir, decalSize, lifeTicks);
        }
    }

    /**
     * Spread is the same on the x and z axes and not tied to direction, and every decal attempt
     * runs with no skip roll. Example: amount 20 gives 54 particles, spread 0.56 and clamp(5 + 5)
     * = 10 decal attempts.
     */
    public static void spawnExplosionBlood(ServerLevel level, Vec3 hitPos, Vec3 impactVelocity, float amount) {
        Vec3 direction = impactVelocity.lengthSqr() > 1.0E-6 ? impactVelocity.normalize() : new Vec3(0.0, 1.0, 0.0);

        int particleCount = Mth.clamp(18 + Mth.floor(amount * 1.8F), 18, 58);
        double spread = 0.16 + Math.min(0.4, amount * 0.02);
        double dx = spread;
        double dy = Math.max(0.16, spread * 0.6);
        double dz = spread;
        level.sendParticles(ModParticles.BLOOD_DROP.get(), hitPos.x, hitPos.y, hitPos.z, particleCount, dx, dy, dz, 0.22 + Math.min(0.42, amount * 0.015));

        int decalCount = Mth.clamp(5 + Mth.floor(amount * 0.25F), 5, 12);
        for (int i = 0; i < decalCount; i++) {
            Vec3 hemi = randomExplosionVector(level, direction);
            // Decals start 0.22 to 0.94 blocks out along an upward-leaning random direction and
            // are cast back toward the hit point.
            Vec3 decalPos = hitPos.add(hemi.scale(0.22 + level.random.nextDouble() * 0.72));
            Vec3 impactDir = hemi.scale(-1.0);
            float decalSize = 0.18F + level.random.nextFloat() * 0.24F;
            // Lifetime is 45 to 99 seconds, so 900 to 1980 ticks.
            int lifeTicks = 20 * (45 + level.random.nextInt(55));
            trySpawnDecal(level, decalPos, impactDir, decalSize, lifeTicks);
        }
    }

    /**
     * Particles only, no decal. The clamp's lower bound of 2 overrides the base of 1, so amount 0
     * still gives two drops, while amount 12 gives 1 + 4 = 5, the cap.
     */
    public static void spawnBleedingDrip(ServerLevel level, Vec3 hitPos, float amount) {
        int particleCount = Mth.clamp(1 + Mth.floor(amount * 0.35F), 2, 5);
        double spread = 0.018 + Math.min(0.045, amount * 0.003);
        double dx = spread;
        double dy = 0.03;
        double dz = spread;
        level.sendParticles(ModParticles.BLOOD_DROP.get(), hitPos.x, hitPos.y, hitPos.z, particleCount, dx, dy, dz, 0.03 + Math.min(0.05, amount * 0.0035));
    }

    /**
     * Example: speed 2 gives amount 3 and 4 + 4 = 8 particles, and if the even-odds roll passes, a
     * decal of size 0.17 is cast straight down to live 25 to 59 seconds.
     */
    public static void spawnFallBlood(ServerLevel level, Vec3 hitPos, double impactSpeed) {
        float amount = (float) Math.max(1.0, impactSpeed * 1.5);
        int particleCount = 4 + (int) Math.min(8.0, impactSpeed * 2.0);
        level.sendParticles(ModParticles.BLOOD_DROP.get(), hitPos.x, hitPos.y, hitPos.z, particleCount, 0.04, 0.02, 0.04, 0.06);

        if (level.random.nextFloat() > 0.5F) {
            return;
        }

        float decalSize = 0.14F + amount * 0.01F;
        int lifeTicks = 20 * (25 + level.random.nextInt(35));
        trySpawnDecal(level, hitPos, new Vec3(0.0, -1.0, 0.0), decalSize, lifeTicks);
    }

    /**
     * One or two drops just above the point, and a decal found by casting downward from it.
     */
    public static void spawnGroundTrailBlood(ServerLevel level, Vec3 hitPos, float size, int lifetimeTicks) {
        int particleCount = 1 + level.random.nextInt(2);
        level.sendParticles(ModParticles.BLOOD_DROP.get(), hitPos.x, hitPos.y + 0.02, hitPos.z, particleCount, 0.02, 0.01, 0.02, 0.02);
        trySpawnDecal(level, hitPos, new Vec3(0.0, -1.0, 0.0), size, lifetimeTicks);
    }

    /**
     * Takes a known block hit, so no ray cast is done and the decal goes straight onto the hit
     * face; non-block hits place nothing.
     */
    public static void spawnGroundTrailBlood(ServerLevel level, BlockHitResult hit, float size, int lifetimeTicks) {
        if (hit.getType() != HitResult.Type.BLOCK) {
            return;
        }

        Vec3 hitPos = hit.getLocation();
        int particleCount = 2 + level.random.nextInt(3);
        level.sendParticles(ModParticles.BLOOD_DROP.get(), hitPos.x, hitPos.y + 0.02, hitPos.z, particleCount, 0.03, 0.015, 0.03, 0.03);
        spawnDecalOnSurface(level, hit, size, lifetimeTicks);
    }

    /**
     * The first cast starts 0.04 blocks along dir, so it does not begin on the surface the point
     * sits on, and it reaches 0.75 blocks. If that misses, a second cast from 0.1 above to 0.9
     * below looks for a floor. A zero-length direction defaults to straight down.
     */
    public static void trySpawnDecal(ServerLevel level, Vec3 nearPos, Vec3 impactDirection, float size, int lifetimeTicks) {
        Vec3 dir = impactDirection.lengthSqr() > 1.0E-6 ? impactDirection.normalize() : new Vec3(0.0, -1.0, 0.0);
        BlockHitResult hit = level.clip(new ClipContext(
            nearPos.add(dir.scale(0.04)),
            nearPos.add(dir.scale(0.75)),
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            null
        ));

        if (hit.getType() == HitResult.Type.MISS) {
            hit = level.clip(new ClipContext(
                nearPos.add(0.0, 0.1, 0.0),
                nearPos.add(0.0, -0.9, 0.0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                null
            ));
        }

        // Anything but a block hit, including a second miss, places no decal.
        if (hit.getType() != HitResult.Type.BLOCK) {
            return;
        }

        spawnDecalOnSurface(level, hit, size, lifetimeTicks);
    }

    private static void spawnDecalOnSurface(ServerLevel level, BlockHitResult hit, float size, int lifetimeTicks) {
        BloodDecalEntity decal = ModEntities.BLOOD_DECAL.get().create(level);
        if (decal == null) {
            return;
        }

        Direction face = hit.getDirection();
        // Lifting the point 0.01 blocks along the face normal keeps the decal just off the block,
        // and the cluster check tests this same point.
        Vec3 placePos = hit.getLocation().add(face.getStepX() * 0.01, face.getStepY() * 0.01, face.getStepZ() * 0.01);

        if (isDecalClusterSaturated(level, placePos, face)) {
            return;
        }

        // Each axis gets its own scale of 0.72 to 1.47 times size, so decals come out oval; size
        // 0.2 gives 0.144 to 0.294 per axis. Tint ranges over 0.88 to 1.10 and alpha over 0.86 to
        // 1.0.
        float sizeX = size * (0.72F + level.random.nextFloat() * 0.75F);
        float sizeZ = size * (0.72F + level.random.nextFloat() * 0.75F);
        float rotation = level.random.nextFloat() * 360.0F;
        float tint = 0.88F + level.random.nextFloat() * 0.22F;
        float alpha = 0.86F + level.random.nextFloat() * 0.14F;
        decal.bind(face, sizeX, sizeZ, lifetimeTicks, rotation, tint, alpha);
        decal.setPos(placePos);
        level.addFreshEntity(decal);
    }

    /**
     * Only decals on the same face count. The first one within the duplicate distance returns true
     * at once, otherwise true comes once four are counted in the cube.
     */
    private static boolean isDecalClusterSaturated(ServerLevel level, Vec3 placePos, Direction face) {
        AABB area = AABB.ofSize(placePos, DECAL_CLUSTER_RADIUS * 2.0, DECAL_CLUSTER_RADIUS * 2.0, DECAL_CLUSTER_RADIUS * 2.0);
        int sameFaceCount = 0;
        for (BloodDecalEntity existing : level.getEntitiesOfClass(BloodDecalEntity.class, area)) {
            if (existing.face() != face) {
                continue;
            }

            if (existing.position().distanceToSqr(placePos) <= DECAL_DUPLICATE_DISTANCE_SQ) {
                return true;
            }

            sameFaceCount++;
            if (sameFaceCount >= MAX_DECALS_PER_CLUSTER) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mixes the preferred direction at weight 0.45 with a random vector whose y is 0 to 0.8, so
     * results lean upward. Example: preferred +Y and random (0.1, 0.2, -0.3) give (0.1, 0.65,
     * -0.3) before normalizing; a near-zero mix falls back to +Y.
     */
    private static Vec3 randomExplosionVector(ServerLevel level, Vec3 preferred) {
        Vec3 base = preferred.lengthSqr() > 1.0E-6 ? preferred.normalize() : new Vec3(0.0, 1.0, 0.0);
        Vec3 random = new Vec3(
            level.random.nextDouble() - 0.5,
            level.random.nextDouble() * 0.8,
            level.random.nextDouble() - 0.5
        );
        Vec3 mixed = base.scale(0.45).add(random);
        return mixed.lengthSqr() > 1.0E-6 ? mixed.normalize() : new Vec3(0.0, 1.0, 0.0);
    }

    private static Vec3 randomPlaneVector(ServerLevel level, Vec3 normal) {
        // Crossing with +X when the normal is near vertical, and with +Y otherwise, keeps the
        // cross product from vanishing.
        Vec3 axis = Math.abs(normal.y) > 0.8 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 tangent = normal.cross(axis);
        if (tangent.lengthSqr() < 1.0E-6) {
            tangent = new Vec3(1.0, 0.0, 0.0);
        }
        tangent = tangent.normalize();
        Vec3 bitangent = normal.cross(tangent);

        // A random mix of tangent and bitangent gives a direction in the plane across the normal;
        // a near-zero mix falls back to the tangent.
        Vec3 mixed = tangent.scale(level.random.nextDouble() - 0.5)
            .add(bitangent.scale(level.random.nextDouble() - 0.5));
        return mixed.lengthSqr() > 1.0E-6 ? mixed.normalize() : tangent;
    }
}
