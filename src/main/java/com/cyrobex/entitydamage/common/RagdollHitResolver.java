/*
 * Maps a ray segment or a world point onto the posed voxel body parts of a pose-driven damage
 * target and returns the hit part, its voxel coordinates and the material stored there. Each query
 * captures a BodyPose from the target's pose snapshot and walks the VoxelBodyPart values in enum
 * order. It skips hidden parts and parts without a transform, and converts world positions through
 * each PartTransform using the model base position and body yaw. Materials come from the
 * server-side VoxelDamageState keyed by the target's damage-state id. The PlayerRagdollEntity
 * overloads only cast and delegate.
 */
package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.common.VoxelHitResolver.HitMaterial;
import com.cyrobex.entitydamage.common.VoxelHitResolver.ResolvedHit;
import com.cyrobex.entitydamage.common.VoxelPoseHelper.BodyPose;
import com.cyrobex.entitydamage.common.VoxelPoseHelper.HitboxPointMetrics;
import com.cyrobex.entitydamage.common.VoxelPoseHelper.HitboxTraceResult;
import com.cyrobex.entitydamage.common.VoxelPoseHelper.PartTransform;
import com.cyrobex.entitydamage.common.entity.PlayerRagdollEntity;
import com.cyrobex.entitydamage.common.entity.PoseDamageTargetEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RagdollHitResolver {
	private RagdollHitResolver() {
	}

	public static ResolvedHit resolve(PlayerRagdollEntity ragdoll, Entity bullet) {
		return resolve((PoseDamageTargetEntity) ragdoll, bullet);
	}

	/**
	 * Works from a moving entity's motion and its current and previous positions. It returns null
	 * when the target has no pose snapshot.
	 */
	public static ResolvedHit resolve(PoseDamageTargetEntity ragdoll, Entity bullet) {
		Vec3 motion = bullet.m_20184_();
		Vec3 current = bullet.m_20182_();
		Vec3 previous = new Vec3(bullet.f_19790_, bullet.f_19791_, bullet.f_19792_);

		// Try the forward step, the last step and a back-projected step before falling back to a point lookup
		if (motion.m_82556_() > 1.0E-6D) {
			ResolvedHit hit = trace(ragdoll, current, current.m_82549_(motion));
			if (hit != null) {
				return hit;
			}

			hit = trace(ragdoll, previous, current);
			if (hit != null) {
				return hit;
			}

			hit = trace(ragdoll, current.m_82546_(motion), current);
			if (hit != null) {
				return hit;
			}
		}

		// The fallback point is the model base raised 0.9 blocks, independent of where the entity
		// is, so the part chosen is the one containing or nearest to that fixed point.
		return resolvePoint(ragdoll, ragdoll.modelBasePosition().m_82520_(0.0D, 0.9D, 0.0D));
	}

	public static ResolvedHit resolve(PlayerRagdollEntity ragdoll, Entity traceContext, Vec3 worldStart, Vec3 worldEnd) {
		return resolve((PoseDamageTargetEntity) ragdoll, traceContext, worldStart, worldEnd);
	}

	public static ResolvedHit resolve(PoseDamageTargetEntity ragdoll, Entity traceContext, Vec3 worldStart, Vec3 worldEnd) {
		return trace(ragdoll, worldStart, worldEnd);
	}

	public static ResolvedHit resolve(PlayerRagdollEntity ragdoll, Vec3 hitPos) {
		return resolve((PoseDamageTargetEntity) ragdoll, hitPos);
	}

	public static ResolvedHit resolve(PoseDamageTargetEntity ragdoll, Vec3 hitPos) {
		return resolvePoint(ragdoll, hitPos);
	}

	public static AABB worldBounds(PlayerRagdollEntity ragdoll) {
		return worldBounds((PoseDamageTargetEntity) ragdoll);
	}

	/**
	 * Unions the world-space bounds of every visible posed part. fallbackBounds is returned when
	 * there is no snapshot or no part contributes.
	 */
	public static AABB worldBounds(PoseDamageTargetEntity ragdoll) {
		VoxelPoseSnapshot snapshot = ragdoll.poseSnapshot();
		if (snapshot == null) {
			return ragdoll.fallbackBounds();
		}

		BodyPose pose = VoxelPoseHelper.capture(snapshot);
		AABB bounds = null;
		for (VoxelBodyPart part : VoxelBodyPart.values()) {
			if (!ragdoll.isPartVisible(part)) {
				continue;
			}

			PartTransform transform = pose.part(part);
			if (transform == null) {
				continue;
			}

			AABB partBounds = transform.worldBounds(ragdoll.modelBasePosition(), snapshot.bodyYawDegrees());
			bounds = bounds == null ? partBounds : bounds.m_82367_(partBounds);
		}

		return bounds != null ? bounds : ragdoll.fallbackBounds();
	}

	public static AABB worldBounds(PlayerRagdollEntity ragdoll, VoxelBodyPart part) {
		return worldBounds((PoseDamageTargetEntity) ragdoll, part);
	}

	public static AABB worldBounds(PoseDamageTargetEntity ragdoll, VoxelBodyPart part) {
		VoxelPoseSnapshot snapshot = ragdoll.poseSnapshot();
		if (snapshot == null) {
			return ragdoll.fallbackBounds();
		}

		PartTransform transform = VoxelPoseHelper.capture(snapshot).part(part);
		// Returns the whole-target fallbackBounds, not an empty box, when the part is hidden or
		// has no transform.
		return transform != null && ragdoll.isPartVisible(part) ? transform.worldBounds(ragdoll.modelBasePosition(), snapshot.bodyYawDegrees()) : ragdoll.fallbackBounds();
	}

	private static ResolvedHit resolvePoint(PoseDamageTargetEntity ragdoll, Vec3 hitPos) {
		VoxelPoseSnapshot snapshot = ragdoll.poseSnapshot();
		if (snapshot == null) {
			return null;
		}

		VoxelDamageState state = VoxelDamageManager.serverState(ragdoll.damageStateId());
		BodyPose pose = VoxelPoseHelper.capture(snapshot);
		PointCandidate best = null;
		// Prefer the part containing the point, otherwise the one whose bounds are closest
		for (VoxelBodyPart part : VoxelBodyPart.values()) {
			if (!ragdoll.isPartVisible(part)) {
				continue;
			}

			PartTransform transform = pose.part(part);
			if (transform == null) {
				continue;
			}

			HitboxPointMetrics metrics = transform.hitboxMetrics(part, hitPos, ragdoll.modelBasePosition(), snapshot.bodyYawDegrees());
			// Each part is fully resolved to voxel coordinates and material before the comparison,
			// even when it then loses.
			ResolvedHit resolved = resolve(ragdoll, state, pose, part, hitPos, snapshot);
			// A containing part ends the scan, so the earliest such part in enum order wins.
			// Otherwise only a strictly smaller squared distance wins and ties keep the earlier
			// part. Example: distances 0.04, 0.01, 0.01 pick the second part.
			if (best == null || metrics.inside() || metrics.distanceToBoundsSqr() < best.distanceToBounds()) {
				best = new PointCandidate(resolved, metrics.distanceToBoundsSqr());
				if (metrics.inside()) {
					break;
				}
			}
		}

		return best != null ? best.hit() : null;
	}

	private static ResolvedHit trace(PoseDamageTargetEntity ragdoll, Vec3 worldStart, Vec3 worldEnd) {
		VoxelPoseSnapshot snapshot = ragdoll.poseSnapshot();
		if (snapshot == null) {
			return null;
		}

		VoxelDamageState state = VoxelDamageManager.serverState(ragdoll.damageStateId());
		BodyPose pose = VoxelPoseHelper.capture(snapshot);
		PartTrace best = null;
		for (VoxelBodyPart part : VoxelBodyPart.values()) {
			if (!ragdoll.isPartVisible(part)) {
				continue;
			}

			PartTransform transform = pose.part(part);
			if (transform == null) {
				continue;
			}

			HitboxTraceResult trace = transform.traceHitbox(part, worldStart, worldEnd, ragdoll.modelBasePosition(), snapshot.bodyYawDegrees());
			if (trace == null) {
				continue;
			}

			// The nearest entry point along the segment wins, and on equal distances the part
			// earlier in enum order is kept.
			if (best == null || trace.distanceToStart() < best.trace.distanceToStart()) {
				best = new PartTrace(part, trace);
			}
		}

		if (best == null) {
			return null;
		}

		PartTransform transform = pose.part(best.part);
		// resolveHit gives fractional voxel coordinates, and the int casts truncate them to a cell
		// index. For example, (3.7, 10.2, 1.9) becomes cell (3, 10, 1), while the fractional
		// values are still passed into the ResolvedHit.
		Vec3 voxelPos = transform.resolveHit(best.part, best.trace.worldHitPos(), ragdoll.modelBasePosition(), snapshot.bodyYawDegrees());
		int index = best.part.index((int) voxelPos.f_82479_, (int) voxelPos.f_82480_, (int) voxelPos.f_82481_);
		HitMaterial material = state.materialAt(best.part, index);
		return new ResolvedHit(best.part, voxelPos.f_82479_, voxelPos.f_82480_, voxelPos.f_82481_, best.trace.worldHitPos(),
				best.trace.stepX(), best.trace.stepY(), best.trace.stepZ(), material);
	}

	/**
	 * Point lookups have no ray direction, so the step components are all zero, unlike traced
	 * hits, which carry the trace's steps.
	 */
	private static ResolvedHit resolve(PoseDamageTargetEntity ragdoll, VoxelDamageState state, BodyPose pose, VoxelBodyPart part, Vec3 hitPos, VoxelPoseSnapshot snapshot) {
		Vec3 voxelPos = pose.part(part).resolveHit(part, hitPos, ragdoll.modelBasePosition(), snapshot.bodyYawDegrees());
		int index = part.index((int) voxelPos.f_82479_, (int) voxelPos.f_82480_, (int) voxelPos.f_82481_);
		HitMaterial material = state.materialAt(part, index);
		return new ResolvedHit(part, voxelPos.f_82479_, voxelPos.f_82480_, voxelPos.f_82481_, hitPos, 0.0D, 0.0D, 0.0D, material);
	}

	/**
	 * Pairs a part with its trace result while the nearest part is being chosen.
	 */
	private record PartTrace(VoxelBodyPart part, HitboxTraceResult trace) {
	}

	/**
	 * distanceToBounds holds the squared distance from the point to the part's bounds.
	 */
	private record PointCandidate(ResolvedHit hit, double distanceToBounds) {
	}
}
