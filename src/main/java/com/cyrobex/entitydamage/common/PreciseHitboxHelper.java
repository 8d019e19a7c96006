/*
 * Picks the entity that a ray segment hits first, using voxel body-part hitboxes for players,
 * ragdolls and detached body parts and inflated bounding boxes for everything else.
 * getEntityHitResult scans the entities in the search box, then passes its best squared distance
 * to findNearestPlayerHit, so a player wins only if nearer. Each voxel candidate that becomes the
 * nearest so far is recorded as a pending hit with VoxelDamageManager, on the server side only. A
 * best squared distance of zero lets any later hit replace it; it arises when the ray starts
 * inside a box.
 */
package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.common.VoxelHitResolver.ResolvedHit;
import com.cyrobex.entitydamage.common.entity.DetachedBodyPartEntity;
import com.cyrobex.entitydamage.common.entity.PlayerRagdollEntity;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class PreciseHitboxHelper {
	private PreciseHitboxHelper() {
	}

	/**
	 * maxDistance is compared with squared distances, so it is a squared limit: a reach of 3
	 * blocks needs 9. inflate widens the boxes of plain targets unless useTargetPickRadius swaps
	 * in each target's own pick radius. Returns null when nothing was hit.
	 */
	@Nullable
	public static EntityHitResult getEntityHitResult(Level level, Entity source, Vec3 start, Vec3 end, AABB searchBox, Predicate<Entity> predicate,
			double maxDistance, float inflate, boolean useTargetPickRadius) {
		double bestDistance = maxDistance;
		Entity bestEntity = null;
		Vec3 bestHitPos = null;

		for (Entity target : level.m_6249_(source, searchBox, predicate)) {
			// Players are resolved separately against their voxel hitboxes below
			if (target instanceof Player) {
				continue;
			}

			if (target instanceof PlayerRagdollEntity ragdollEntity) {
				ResolvedHit hit = RagdollHitResolver.resolve(ragdollEntity, source, start, end);
				if (hit == null) {
					continue;
				}

				double distance = start.m_82557_(hit.worldHitPos());
				// Only a strictly nearer hit wins, but a current best of zero is always replaced,
				// so a zero limit or an earlier inside-the-box hit never blocks a voxel hit.
				if (distance < bestDistance || bestDistance == 0.0D) {
					bestDistance = distance;
					bestEntity = ragdollEntity;
					bestHitPos = hit.worldHitPos();
					// The pending hit is stored as soon as this candidate leads, so a candidate
					// later beaten by a nearer one has still been recorded.
					storePendingHit(ragdollEntity.m_20148_(), source, hit, ragdollEntity.m_9236_().m_46467_());
				}
				continue;
			}

			if (target instanceof DetachedBodyPartEntity detachedBodyPartEntity) {
				ResolvedHit hit = RagdollHitResolver.resolve(detachedBodyPartEntity, source, start, end);
				if (hit == null) {
					continue;
				}

				double distance = start.m_82557_(hit.worldHitPos());
				if (distance < bestDistance || bestDistance == 0.0D) {
					bestDistance = distance;
					bestEntity = detachedBodyPartEntity;
					bestHitPos = hit.worldHitPos();
					storePendingHit(detachedBodyPartEntity.m_20148_(), source, hit, detachedBodyPartEntity.m_9236_().m_46467_());
				}
				continue;
			}

			float targetInflate = useTargetPickRadius ? target.m_6143_() : inflate;
			HitCandidate candidate = clipVanillaTarget(source, target, start, end, bestDistance, targetInflate);
			if (candidate == null) {
				continue;
			}

			// clipVanillaTarget applies the distance test itself, so any candidate it returns is
			// taken as the new best unconditionally.
			bestDistance = candidate.distanceToStartSqr();
			bestEntity = target;
			bestHitPos = candidate.hitPos();
		}

		EntityHitResult precisePlayerHit = findNearestPlayerHit(level, source, start, end, predicate, bestDistance);
		if (precisePlayerHit != null) {
			bestEntity = precisePlayerHit.m_82443_();
			bestHitPos = precisePlayerHit.m_82450_();
		}

		return bestEntity != null && bestHitPos != null ? new EntityHitResult(bestEntity, bestHitPos) : null;
	}

	@Nullable
	public static EntityHitResult findNearestPlayerHit(Level level, Entity source, Vec3 start, Vec3 end, Predicate<Entity> predicate, double maxDistanceSqr) {
		double bestDistance = maxDistanceSqr;
		EntityHitResult bestHit = null;

		for (Player player : level.m_6907_()) {
			if (!isValidTarget(source, player, predicate)) {
				continue;
			}

			ResolvedHit hit = VoxelHitResolver.resolve(player, source, start, end);
			if (hit == null) {
				continue;
			}

			double distance = start.m_82557_(hit.worldHitPos());
			if (distance >= bestDistance && bestDistance != 0.0D) {
				continue;
			}

			if (player.m_20201_() == source.m_20201_() && bestDistance != 0.0D) {
				continue;
			}

			bestDistance = distance;
			bestHit = new EntityHitResult(player, hit.worldHitPos());
			storePendingHit(player, source, hit);
		}

		return bestHit;
	}

	@Nullable
	public static ResolvedHit resolveMeleeHit(Player target, LivingEntity attacker) {
		// The ray runs 6 blocks from the attacker's eye along its view direction, and a miss
		// returns null.
		Vec3 start = attacker.m_146892_();
		Vec3 end = start.m_82549_(attacker.m_20252_(1.0F).m_82490_(6.0D));
		return VoxelHitResolver.resolve(target, attacker, start, end);
	}

	public static void storePendingHit(Player target, Entity source, ResolvedHit hit) {
		// A client-side level or a null source records nothing, and the game time comes from the
		// target's level.
		if (target.m_9236_().m_5776_() || source == null) {
			return;
		}

		storePendingHit(target.m_20148_(), source, hit, target.m_9236_().m_46467_());
	}

	public static void storePendingHit(UUID targetId, Entity source, ResolvedHit hit, long gameTime) {
		if (source == null || source.m_9236_().m_5776_()) {
			return;
		}

		VoxelDamageManager.storePendingHit(targetId, source.m_20148_(), hit, gameTime, DamageImpactProfiles.isDirectExplosiveProjectile(source));
	}

	@Nullable
	private static HitCandidate clipVanillaTarget(Entity source, Entity target, Vec3 start, Vec3 end, double bestDistanceSqr, float inflate) {
		AABB inflatedBox = target.m_20191_().m_82400_(inflate);
		Optional<Vec3> optionalHit = inflatedBox.m_82371_(start, end);

		// Ray starts inside the box: counts as a hit at distance zero
		if (inflatedBox.m_82390_(start)) {
			// With any non-negative best, a ray that starts inside the box becomes a zero-distance
			// candidate. It is placed at the clip point when there is one, otherwise at the start
			// itself.
			if (bestDistanceSqr >= 0.0D) {
				return new HitCandidate(optionalHit.orElse(start), 0.0D);
			}
			return null;
		}

		if (optionalHit.isEmpty()) {
			return null;
		}

		Vec3 hitPos = optionalHit.get();
		double distance = start.m_82557_(hitPos);
		// Example: with a best of 9.0, a hit 2 blocks away gives 4.0 and passes, while one 4
		// blocks away gives 16.0 and is dropped. A best of zero accepts any distance.
		if (!(distance < bestDistanceSqr) && bestDistanceSqr != 0.0D) {
			return null;
		}

		// Targets in the source's own vehicle stack are kept only while the best is zero.
		if (target.m_20201_() == source.m_20201_()) {
			return bestDistanceSqr == 0.0D ? new HitCandidate(hitPos, distance) : null;
		}

		return new HitCandidate(hitPos, distance);
	}

	private static boolean isValidTarget(Entity source, Entity target, Predicate<Entity> predicate) {
		// A target must be non-null, not the source, accepted by the predicate, alive, pickable
		// and not a spectator.
		return target != null && target != source && predicate.test(target) && target.m_6084_() && target.m_6087_() && !target.m_5833_();
	}

	private record HitCandidate(Vec3 hitPos, double distanceToStartSqr) {
	}
}
