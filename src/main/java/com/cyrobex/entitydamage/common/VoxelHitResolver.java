/*
 * Maps a bullet, a segment or a point near a player onto one body part and voxel cell, then reads
 * that cell's material from the player's voxel damage state. Segment tracing tests each part's
 * posed hitbox from VoxelPoseHelper.capture and keeps the part entered nearest the segment start.
 * Point resolution prefers the part whose hitbox contains the point, and otherwise the part with
 * the smallest squared distance to its bounds. Both paths convert the world hit to voxel
 * coordinates through the part transform and truncate them to an index for
 * VoxelDamageState.materialAt. For bullets, TaczCompat supplies an offset that shifts the player's
 * base position before any hitbox math.
 */
package com.cyrobex.entitydamage.common;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VoxelHitResolver {

    private VoxelHitResolver() {
    }

    public static ResolvedHit resolve(Player player, Entity bullet) {
        Vec3 motion = bullet.m_20184_();
        Vec3 current = bullet.m_20182_();
        Vec3 previous = new Vec3(bullet.f_19790_, bullet.f_19791_, bullet.f_19792_);
        // For a projectile, its owner is passed to the offset lookup; any other entity is passed
        // as itself.
        Entity owner = bullet instanceof Projectile projectile ? projectile.m_19749_() : bullet;
        Vec3 hitboxOffset = TaczCompat.getPlayerHitboxOffset(player, owner);

        // Only a moving bullet traces segments. Three segments built from current, previous and
        // motion are tried in order and the first that meets a part wins, so their order sets the
        // priority; otherwise the point fallback runs.
        if (motion.m_82556_() > 1.0E-6) {
            ResolvedHit hit = trace(player, current, current.m_82549_(motion), hitboxOffset);
            if (hit != null) {
                return hit;
            }

            hit = trace(player, previous, current, hitboxOffset);
            if (hit != null) {
                return hit;
            }

            hit = trace(player, current.m_82546_(motion), current, hitboxOffset);
            if (hit != null) {
                return hit;
            }
        }

        // No segment crossed a hitbox: fall back to a point at 70% of the player's height.
        return resolvePoint(
                player,
                player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.70D, 0.0D),
                hitboxOffset
        );
    }

    public static ResolvedHit resolve(Player player, Vec3 hitPos) {
        // Uses the constant Vec3.f_82478_ as the offset instead of asking TaczCompat.
        return resolvePoint(player, hitPos, Vec3.f_82478_);
    }

    public static ResolvedHit resolve(Player player, Entity traceContext, Vec3 worldStart, Vec3 worldEnd) {
        Entity owner = traceContext instanceof Projectile projectile ? projectile.m_19749_() : traceContext;
        Vec3 hitboxOffset = TaczCompat.getPlayerHitboxOffset(player, owner);
        return trace(player, worldStart, worldEnd, hitboxOffset);
    }

    private static ResolvedHit resolvePoint(Player player, Vec3 hitPos, Vec3 hitboxOffset) {
        VoxelDamageState state = VoxelDamageManager.stateFor(player);
        Vec3 basePosition = player.m_20182_().m_82549_(hitboxOffset);
        // Returns null only when the pose has no transform for any part.
        PointCandidate best = null;
        VoxelPoseHelper.BodyPose pose = VoxelPoseHelper.capture(player);

        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelPoseHelper.PartTransform transform = pose.part(part);
            if (transform == null) {
                continue;
            }

            VoxelPoseHelper.HitboxPointMetrics metrics = transform.hitboxMetrics(
                    part,
                    hitPos,
                    basePosition,
                    pose.bodyYawDegrees()
            );

            // Runs before the candidate check, so a voxel lookup is done for every part visited,
            // even parts that are not kept.
            ResolvedHit resolved = resolve(player, state, pose, part, hitPos, hitboxOffset);
            // A part containing the point replaces the best candidate and stops the loop at once.
            // Otherwise the strict comparison keeps the earlier part on a tie.
            if (best == null || metrics.inside() || metrics.distanceToBoundsSqr() < best.distanceToBounds()) {
                best = new PointCandidate(resolved, metrics.distanceToBoundsSqr());
                if (metrics.inside()) {
                    break;
                }
            }
        }

        return best != null ? best.hit() : null;
    }

    public static ResolvedHit resolve(Player player, Vec3 worldStart, Vec3 worldEnd) {
        return trace(player, worldStart, worldEnd, Vec3.f_82478_);
    }

    public static ResolvedHit resolve(Player player, VoxelBodyPart part, Vec3 hitPos) {
        return resolve(player, VoxelDamageManager.stateFor(player), VoxelPoseHelper.capture(player), part, hitPos);
    }

    public static AABB worldBounds(Player player, VoxelBodyPart part) {
        VoxelPoseHelper.BodyPose pose = VoxelPoseHelper.capture(player);
        // Uses the raw player position with no hitbox offset.
        return pose.part(part).worldBounds(player.m_20182_(), pose.bodyYawDegrees());
    }

    private static ResolvedHit resolve(
            Player player,
            VoxelDamageState state,
            VoxelPoseHelper.BodyPose pose,
            VoxelBodyPart part,
            Vec3 hitPos
    ) {
        return resolve(player, state, pose, part, hitPos, Vec3.f_82478_);
    }

    private static ResolvedHit resolve(
            Player player,
            VoxelDamageState state,
            VoxelPoseHelper.BodyPose pose,
            VoxelBodyPart part,
            Vec3 hitPos,
            Vec3 hitboxOffset
    ) {
        Vec3 basePosition = player.m_20182_().m_82549_(hitboxOffset);
        Vec3 voxelPos = pose.part(part).resolveHit(part, hitPos, basePosition, pose.bodyYawDegrees());
        // The int cast truncates toward zero; for example, a voxel position of (2.9, 0.4, -0.3)
        // reads index (2, 0, 0).
        int index = part.index((int) voxelPos.f_82479_, (int) voxelPos.f_82480_, (int) voxelPos.f_82481_);
        HitMaterial material = state.materialAt(part, index);
        // A point hit has no ray direction, so all three step components are zero.
        return new ResolvedHit(part, voxelPos.f_82479_, voxelPos.f_82480_, voxelPos.f_82481_, hitPos, 0.0D, 0.0D, 0.0D, material);
    }

    private static ResolvedHit trace(Player player, Vec3 worldStart, Vec3 worldEnd, Vec3 hitboxOffset) {
        VoxelDamageState state = VoxelDamageManager.stateFor(player);
        VoxelPoseHelper.BodyPose pose = VoxelPoseHelper.capture(player);
        Vec3 basePosition = player.m_20182_().m_82549_(hitboxOffset);
        PartHitboxTrace best = null;

        // Pick the part whose hitbox the segment enters closest to its start.
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelPoseHelper.PartTransform transform = pose.part(part);
            if (transform == null) {
                continue;
            }

            VoxelPoseHelper.HitboxTraceResult hitboxTrace = transform.traceHitbox(part, worldStart, worldEnd, basePosition, pose.bodyYawDegrees());
            // Parts with no transform, and parts whose hitbox the segment misses, are skipped.
            if (hitboxTrace == null) {
                continue;
            }

            // The comparison is strict, so when two entry distances are equal the part that comes
            // first in the enum wins.
            if (best == null || hitboxTrace.distanceToStart() < best.distanceToStart()) {
                best = new PartHitboxTrace(part, hitboxTrace);
            }
        }

        // Null lets resolve(Player, Entity) try its next segment or fall back to the point path.
        if (best == null) {
            return null;
        }

        VoxelPoseHelper.PartTransform transform = pose.part(best.part);
        Vec3 voxelPos = transform.resolveHit(best.part, best.trace.worldHitPos(), basePosition, pose.bodyYawDegrees());
        int index = best.part.index((int) voxelPos.f_82479_, (int) voxelPos.f_82480_, (int) voxelPos.f_82481_);
        HitMaterial material = state.materialAt(best.part, index);
        // The step components come from the hitbox trace and are passed through to the ResolvedHit
        // unchanged.
        return new ResolvedHit(best.part, voxelPos.f_82479_, voxelPos.f_82480_, voxelPos.f_82481_, best.trace.worldHitPos(), best.trace.stepX(), best.trace.stepY(), best.trace.stepZ(), material);
    }

    public enum HitMaterial {
        EMPTY,
        SHELL,
        FLESH,
        SKELETON
    }

    private record PartHitboxTrace(VoxelBodyPart part, VoxelPoseHelper.HitboxTraceResult trace) {
        private double distanceToStart() {
            return trace.distanceToStart();
        }
    }

    private record PointCandidate(ResolvedHit hit, double distanceToBounds) {
    }

    /**
     * Voxel coordinates are kept as doubles before truncation; the material is the one at the
     * truncated index, and the steps are zero for point resolves.
     */
    public record ResolvedHit(VoxelBodyPart part,
                              double voxelX,
                              double voxelY,
                              double voxelZ,
                              Vec3 worldHitPos,
                              double stepX,
                              double stepY,
                              double stepZ,
                              HitMaterial material) {
    }
}
