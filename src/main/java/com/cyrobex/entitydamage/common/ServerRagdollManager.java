/*
 * Runs one physics world per server level and one rig per tracked ragdoll entity, steps them once
 * per level tick and writes each rig's pose back onto its entity. The static entry points find or
 * create the level's state by the level's key, then pass impulses, pose syncs and part detachments
 * to the matching rig. A state is destroyed and dropped once it tracks no entities. While a tick
 * is running, a flag turns untracks and immediate detachments into deferred work, so the maps are
 * not changed under the tick loop. Each tick also applies voxel fall damage and blood, nudges rigs
 * that living entities walk into, and spawns detached body-part entities from queued part masks.
 */
package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.common.entity.DetachedBodyPartEntity;
import com.cyrobex.entitydamage.common.entity.PlayerRagdollEntity;
import com.cyrobex.entitydamage.common.physx.PlayerRagdollRig;
import com.cyrobex.entitydamage.common.physx.RagdollPhysicsWorld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static methods; all state lives in LEVEL_STATES.
 */
public final class ServerRagdollManager {
    /**
     * Sets one bit per VoxelBodyPart ordinal: (1 << n) - 1 sets bits 0 to n-1, so six parts would
     * give 63.
     */
    private static final int ALL_PARTS_MASK = (1 << VoxelBodyPart.values().length) - 1;
    /**
     * A plain HashMap with no synchronization. An entry exists from the first track or detach call
     * until the level's last tracked entity is gone.
     */
    private static final Map<ResourceKey<Level>, LevelState> LEVEL_STATES = new HashMap<>();

    private ServerRagdollManager() {
    }

    /**
     * Creates the level state on demand. Entities outside a ServerLevel, or with m_213877_ true,
     * are ignored.
     */
    public static void track(PlayerRagdollEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel) || entity.m_213877_()) {
            return;
        }
        LevelState state = LEVEL_STATES.computeIfAbsent(serverLevel.m_46472_(), ignored -> new LevelState(serverLevel));
        state.track(entity);
    }

    /**
     * Unlike track, this never creates a state, so untracking in a level with no ragdolls does
     * nothing.
     */
    public static void untrack(PlayerRagdollEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        LevelState state = LEVEL_STATES.get(serverLevel.m_46472_());
        if (state == null) {
            return;
        }
        state.untrack(entity);
        // If a tick is running, the untrack is only deferred and the entity stays in the map, so
        // the state cannot be destroyed while its own tick loop is iterating.
        if (state.isEmpty()) {
            state.destroy();
            LEVEL_STATES.remove(serverLevel.m_46472_());
        }
    }

    /**
     * Pure lookup: if the level has no state or the entity has no rig, the impulse is dropped
     * rather than creating either.
     */
    public static void applyImpactImpulse(PlayerRagdollEntity entity, Vec3 hitPos, Vec3 velocity, float amount, boolean bodyBiased) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        LevelState state = LEVEL_STATES.get(serverLevel.m_46472_());
        if (state == null) {
            return;
        }
        PlayerRagdollRig rig = state.rigs.get(entity.m_20148_());
        if (rig != null) {
            rig.applyImpactImpulse(hitPos, velocity, amount, bodyBiased);
        }
    }

    /**
     * Level-wide variant: hits every live tracked rig within radius and raises the power it passes
     * on, as computed in LevelState.applyExplosionImpulse.
     */
    public static void applyExplosionImpulse(ServerLevel level, Vec3 explosionPos, float power, double radius) {
        LevelState state = LEVEL_STATES.get(level.m_46472_());
        if (state == null) {
            return;
        }
        state.applyExplosionImpulse(explosionPos, power, radius);
    }

    /**
     * Single-entity variant: passes power to the rig unchanged, with no radius test and no
     * scaling.
     */
    public static void applyExplosionImpulse(PlayerRagdollEntity entity, Vec3 explosionPos, float power) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        LevelState state = LEVEL_STATES.get(serverLevel.m_46472_());
        if (state == null) {
            return;
        }
        PlayerRagdollRig rig = state.rigs.get(entity.m_20148_());
        if (rig != null) {
            rig.applyExplosionImpulse(explosionPos, power);
        }
    }

    /**
     * Same as the five-argument form with no ground blood trail.
     */
    public static void scheduleDetach(PlayerRagdollEntity entity, int partMask, Vec3 center, double baseSpeed) {
        scheduleDetach(entity, partMask, center, baseSpeed, 0);
    }

    /**
     * Queues a detachment to run during a later tick. The entity is tracked first so it has a rig,
     * and its pose is synced so the part bounds match the rig. A zero mask is ignored, and
     * negative trail ticks are clamped to 0.
     */
    public static void scheduleDetach(PlayerRagdollEntity entity, int partMask, Vec3 center, double baseSpeed, int groundBloodTrailTicks) {
        if (partMask == 0 || !(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        LevelState state = LEVEL_STATES.computeIfAbsent(serverLevel.m_46472_(), ignored -> new LevelState(serverLevel));
        state.track(entity);
        state.syncEntityPose(entity);
        // Merges into any detachment already queued for this entity, so several calls within one
        // tick become a single spawn pass.
        state.scheduleDetach(entity, new PendingDetachment(partMask, center, baseSpeed, Math.max(0, groundBloodTrailTicks)));
    }

    /**
     * Pushes the rig's current state onto the entity at once, tracking it first if needed. A rig
     * created by that track starts from the entity's initial values.
     */
    public static void syncNow(PlayerRagdollEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        LevelState state = LEVEL_STATES.computeIfAbsent(serverLevel.m_46472_(), ignored -> new LevelState(serverLevel));
        state.track(entity);
        state.syncEntityPose(entity);
    }

    public static void detachNow(PlayerRagdollEntity entity, int partMask, Vec3 center, double baseSpeed) {
        detachNow(entity, partMask, center, baseSpeed, 0);
    }

    /**
     * Like scheduleDetach, but runs the detachment immediately unless a tick is in progress, in
     * which case LevelState.detachNow queues it instead.
     */
    public static void detachNow(PlayerRagdollEntity entity, int partMask, Vec3 center, double baseSpeed, int groundBloodTrailTicks) {
        if (partMask == 0 || !(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        LevelState state = LEVEL_STATES.computeIfAbsent(serverLevel.m_46472_(), ignored -> new LevelState(serverLevel));
        state.track(entity);
        state.syncEntityPose(entity);
        state.detachNow(entity, new PendingDetachment(partMask, center, baseSpeed, Math.max(0, groundBloodTrailTicks)));
    }

    /**
     * Level tick entry. A state whose entities were all pruned or untracked during the tick is
     * destroyed here.
     */
    public static void tick(ServerLevel serverLevel) {
        LevelState state = LEVEL_STATES.get(serverLevel.m_46472_());
        if (state == null) {
            return;
        }
        state.tick();
        if (state.isEmpty()) {
            state.destroy();
            LEVEL_STATES.remove(serverLevel.m_46472_());
        }
    }

    /**
     * Per-level bundle. The entities, rigs, pendingDetachments and lastFallImpactTick maps all
     * share the entity UUID as their key, and removeTracked keeps them in step.
     */
    private static final class LevelState {
        private final ServerLevel level;
        private final RagdollPhysicsWorld physicsWorld;
        private final Map<UUID, PlayerRagdollEntity> entities = new HashMap<>();
        private final Map<UUID, PlayerRagdollRig> rigs = new HashMap<>();
        private final Map<UUID, PendingDetachment> pendingDetachments = new HashMap<>();
        /**
         * Game time of the last fall impact that reached voxel resolution, used for the 6-tick
         * cooldown.
         */
        private final Map<UUID, Long> lastFallImpactTick = new HashMap<>();
        /**
         * IDs whose untrack arrived while ticking was true; they are removed by
         * flushDeferredUntracks.
         */
        private final Set<UUID> deferredUntracks = new HashSet<>();
        /**
         * True only inside the try block of tick(). untrack and detachNow read it to defer their
         * work.
         */
        private boolean ticking;

        private LevelState(ServerLevel level) {
            this.level = level;
            // The physics world lives as long as this state and is destroyed last in destroy().
            this.physicsWorld = new RagdollPhysicsWorld(level);
        }

        /**
         * Tracking again cancels a pending deferred untrack. The rig is built only once per UUID
         * from the entity's initial position, yaw, crouch and velocity; later calls only replace
         * the stored entity reference.
         */
        private void track(PlayerRagdollEntity entity) {
            this.deferredUntracks.remove(entity.m_20148_());
            this.entities.put(entity.m_20148_(), entity);
            this.rigs.computeIfAbsent(entity.m_20148_(), ignored -> new PlayerRagdollRig(
                this.physicsWorld,
                false,
                entity.m_20182_(),
                entity.initialBodyYawDegrees(),
                entity.initialCrouching(),
                entity.initialVelocity()
            ));
        }

        /**
         * Deferring during a tick keeps the entity and rig maps intact while tick() iterates over
         * them.
         */
        private void untrack(PlayerRagdollEntity entity) {
            if (this.ticking) {
                this.deferredUntracks.add(entity.m_20148_());
                return;
            }
            this.removeTracked(entity.m_20148_());
        }

        /**
         * Clears the ID from every map and destroys its rig. IDs that are not present cause no
         * effect.
         */
        private void removeTracked(UUID entityId) {
            this.deferredUntracks.remove(entityId);
            this.entities.remove(entityId);
            this.pendingDetachments.remove(entityId);
            this.lastFallImpactTick.remove(entityId);
            PlayerRagdollRig rig = this.rigs.remove(entityId);
            if (rig != null) {
                rig.destroy();
            }
        }

        /**
         * If nothing is queued, the new detachment is stored as is; otherwise
         * PendingDetachment.merge combines the two.
         */
        private void scheduleDetach(PlayerRagdollEntity entity, PendingDetachment pendingDetachment) {
            this.pendingDetachments.merge(entity.m_20148_(), pendingDetachment, PendingDetachment::merge);
        }

        /**
         * Executing mid-tick could spawn entities and hide parts while the tick loop runs, so such
         * calls become pending and are picked up by maybeDetachParts.
         */
        private void detachNow(PlayerRagdollEntity entity, PendingDetachment pendingDetachment) {
            if (this.ticking) {
                this.scheduleDetach(entity, pendingDetachment);
                return;
            }
            this.executeDetachment(entity, pendingDetachment);
        }

        /**
         * The radius is squared once so each distance test avoids a square root. Power is scaled
         * by 2.1 with a floor of 2.8: power 1.0 gives 2.8 and power 2.0 gives 4.2.
         */
        private void applyExplosionImpulse(Vec3 explosionPos, float power, double radius) {
            double radiusSq = radius * radius;
            for (Map.Entry<UUID, PlayerRagdollRig> entry : new ArrayList<>(this.rigs.entrySet())) {
                PlayerRagdollEntity entity = this.entities.get(entry.getKey());
                if (entity == null || entity.m_213877_()) {
                    continue;
                }
                if (entity.m_20182_().m_82557_(explosionPos) > radiusSq) {
                    continue;
                }
                entry.getValue().applyExplosionImpulse(explosionPos, Math.max(2.8F, power * 2.1F));
            }
        }

        /**
         * Order per tick: flush deferred untracks, prune dead entities, begin every rig, simulate
         * once, then per entity sync the pose, soften walk collisions, apply fall damage, run
         * detachments, and send the pose to trackers.
         */
        private void tick() {
            this.flushDeferredUntracks();

            Iterator<Map.Entry<UUID, PlayerRagdollEntity>> iterator = this.entities.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, PlayerRagdollEntity> entry = iterator.next();
                PlayerRagdollEntity entity = entry.getValue();
                // Entities that are null, flagged by m_213877_, or now in a different level are
                // pruned here. Their rig is destroyed, and iterator.remove avoids a concurrent
                // modification of the map being iterated.
                if (entity == null || entity.m_213877_() || entity.m_9236_() != this.level) {
                    PlayerRagdollRig rig = this.rigs.remove(entry.getKey());
                    if (rig != null) {
                        rig.destroy();
                    }
                    this.pendingDetachments.remove(entry.getKey());
                    this.lastFallImpactTick.remove(entry.getKey());
                    iterator.remove();
                }
            }

            // With nothing left, tick() in the outer class destroys this state right after return.
            if (this.entities.isEmpty()) {
                return;
            }

            // From here until the finally block, untrack and detachNow only queue their work.
            this.ticking = true;
            try {
                // Every rig begins its tick before the one simulate call, and the same snapshot
                // list is passed to the world.
                ArrayList<PlayerRagdollRig> rigSnapshot = new ArrayList<>(this.rigs.values());
                for (PlayerRagdollRig rig : rigSnapshot) {
                    rig.beginTick();
                }

                this.physicsWorld.simulate(rigSnapshot);

                // Iterates a copy of the entries, so calls made from inside the loop cannot
                // disturb the iteration.
                for (Map.Entry<UUID, PlayerRagdollRig> entry : new ArrayList<>(this.rigs.entrySet())) {
                    // Entities untracked earlier in this loop are skipped, even though their rigs
                    // are still in the map until the flush.
                    if (this.deferredUntracks.contains(entry.getKey())) {
                        continue;
                    }
                    PlayerRagdollEntity entity = this.entities.get(entry.getKey());
                    PlayerRagdollRig rig = entry.getValue();
                    if (entity == null || rig == null || entity.m_213877_()) {
                        continue;
                    }
                    // The rig state is captured before the entity pose is taken from it, so fall
                    // damage and detachment below see this tick's pose.
                    rig.captureCurrentState();
                    Vec3 syncPosition = rig.entitySyncPosition();
                    entity.applyServerPose(rig.captureSnapshot(syncPosition), syncPosition, rig.entitySyncVelocity());
                    this.softenEntityWalkCollision(entity, rig);
                    this.maybeApplyFallDamage(entity, rig);
                    this.maybeDetachParts(entity);
                    // A detachment above may have discarded the entity or caused an untrack, and
                    // then no pose is sent to trackers.
                    if (!entity.m_213877_() && !this.deferredUntracks.contains(entry.getKey())) {
                        entity.syncPoseToTracking();
                    }
                }
            } finally {
                // The finally block clears the flag even if a step throws, then applies the
                // untracks that arrived during the tick.
                this.ticking = false;
                this.flushDeferredUntracks();
            }
        }

        /**
         * The same capture-and-apply as the tick loop, but without a physics step. It does nothing
         * if the entity has no rig or is flagged by m_213877_.
         */
        private void syncEntityPose(PlayerRagdollEntity entity) {
            PlayerRagdollRig rig = this.rigs.get(entity.m_20148_());
            if (rig == null || entity.m_213877_()) {
                return;
            }
            rig.captureCurrentState();
            Vec3 syncPosition = rig.entitySyncPosition();
            entity.applyServerPose(rig.captureSnapshot(syncPosition), syncPosition, rig.entitySyncVelocity());
        }

        /**
         * Returns early unless the rig moves fast enough. Vertical impacts use the negated
         * f_82480_ component; fast impacts use m_82553_ times 20. For example, a magnitude of 0.5
         * gives 10, which just reaches the fast threshold.
         */
        private void maybeApplyFallDamage(PlayerRagdollEntity entity, PlayerRagdollRig rig) {
            Vec3 velocity = rig.entitySyncVelocity();
            double fallSpeed = Math.max(0.0D, -velocity.f_82480_);
            double totalSpeed = velocity.m_82553_() * 20.0D;
            boolean verticalImpact = fallSpeed >= 0.24D;
            boolean fastImpact = totalSpeed >= 10.0D;
            if (!verticalImpact && !fastImpact) {
                return;
            }

            long currentTick = this.level.m_46467_();
            // Long.MIN_VALUE marks "no impact yet". Checking it first also keeps currentTick -
            // Long.MIN_VALUE, which would overflow, out of the comparison.
            long lastTick = this.lastFallImpactTick.getOrDefault(entity.m_20148_(), Long.MIN_VALUE);
            // Short cooldown between impacts; no previous impact means no cooldown
            if (lastTick != Long.MIN_VALUE && currentTick - lastTick < 6L) {
                return;
            }

            // Vertical impacts test the part with the lowest bounds; other fast impacts test the
            // part leading along the velocity. A null part means no part is visible.
            VoxelBodyPart impactPart = verticalImpact ? this.lowestVisiblePart(entity) : this.leadingVisiblePart(entity, velocity);
            if (impactPart == null) {
                return;
            }

            AABB bounds = RagdollHitResolver.worldBounds(entity, impactPart);
            Vec3 rayStart;
            Vec3 rayEnd;
            Vec3 hitPoint;
            Vec3 normal;
            double amount;
            if (verticalImpact) {
                // The ray starts 0.14 above the part's bottom at its centre and reaches 0.51 below
                // it. The damage point sits 0.012 above the bottom with an upward normal. A
                // fallSpeed of 0.3 gives an amount of 3.
                rayStart = new Vec3(bounds.m_82399_().f_82479_, bounds.f_82289_ + 0.14D, bounds.m_82399_().f_82481_);
                rayEnd = rayStart.m_82520_(0.0D, -0.65D, 0.0D);
                hitPoint = new Vec3(bounds.m_82399_().f_82479_, bounds.f_82289_ + 0.012D, bounds.m_82399_().f_82481_);
                normal = new Vec3(0.0D, 1.0D, 0.0D);
                amount = fallSpeed * 10.0D;
            } else {
                // The ray runs from 0.14 behind the part centre to 0.56 ahead of it along travel.
                // The normal faces back against travel. A totalSpeed of 12 gives an amount of
                // 10.2.
                Vec3 travelDir = velocity.m_82541_();
                rayStart = bounds.m_82399_().m_82546_(travelDir.m_82490_(0.14D));
                rayEnd = rayStart.m_82549_(travelDir.m_82490_(0.7D));
                hitPoint = this.pointOnBounds(bounds, travelDir);
                normal = travelDir.m_82490_(-1.0D);
                amount = totalSpeed * 0.85D;
            }
            // Only block colliders count and fluids are ignored. A miss returns before the
            // cooldown is recorded, so the next tick can test again.
            BlockHitResult blockHitResult = this.level.m_45547_(new ClipContext(rayStart, rayEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            if (blockHitResult.m_6662_() != HitResult.Type.BLOCK) {
                return;
            }

            // A point that resolves to no voxel returns without damage and without starting the
            // cooldown.
            VoxelHitResolver.ResolvedHit hit = RagdollHitResolver.resolve(entity, hitPoint);
            if (hit == null) {
                return;
            }

            VoxelDamageState state = VoxelDamageManager.serverState(entity.m_20148_());
            boolean changed = state.applyImpact(
                hit.part(),
                hit.voxelX(),
                hit.voxelY(),
                hit.voxelZ(),
                normal.f_82479_,
                normal.f_82480_,
                normal.f_82481_,
                hit.material(),
                DamageImpactProfiles.fallImpact(amount)
            );
            // Tracker sync and blood happen only when the voxel state actually changed, but the
            // cooldown below is recorded either way.
            if (changed) {
                VoxelDamageManager.syncTracking(entity, entity.m_20148_());
                BloodEffects.spawnFallBlood(this.level, blockHitResult.m_82450_(), amount);
            }
            this.lastFallImpactTick.put(entity.m_20148_(), currentTick);
        }

        /**
         * Scales the direction to reach the nearest face of the box: each axis divides half the
         * paired extent by the absolute component, and the smallest ratio wins. The 1e-6 floor
         * stops a zero component from dividing by zero. For example, half extents 0.25, 0.5, 0.25
         * with direction (1,0,0) give 0.25, then 0.23 after the 0.92 inset.
         */
        private Vec3 pointOnBounds(AABB bounds, Vec3 direction) {
            Vec3 center = bounds.m_82399_();
            double dx = Math.max(1.0E-6D, Math.abs(direction.f_82479_));
            double dy = Math.max(1.0E-6D, Math.abs(direction.f_82480_));
            double dz = Math.max(1.0E-6D, Math.abs(direction.f_82481_));
            double scaleX = (bounds.m_82362_() * 0.5D) / dx;
            double scaleY = (bounds.m_82376_() * 0.5D) / dy;
            double scaleZ = (bounds.m_82385_() * 0.5D) / dz;
            double scale = Math.min(scaleX, Math.min(scaleY, scaleZ)) * 0.92D;
            return center.m_82549_(direction.m_82490_(scale));
        }

        /**
         * A detachment waits until the entity has a pose snapshot; it is put back so a later tick
         * retries it.
         */
        private void maybeDetachParts(PlayerRagdollEntity entity) {
            PendingDetachment pending = this.pendingDetachments.remove(entity.m_20148_());
            if (pending == null || entity.poseSnapshot() == null) {
                if (pending != null) {
                    this.pendingDetachments.put(entity.m_20148_(), pending);
                }
                return;
            }
            this.executeDetachment(entity, pending);
        }

        /**
         * Nudges the rig when a living entity, alive and not a spectator, overlaps it, instead of
         * treating it as a solid block.
         */
        private void softenEntityWalkCollision(PlayerRagdollEntity entity, PlayerRagdollRig rig) {
            AABB ragdollBounds = rig.physicsBounds();
            // A loose query box finds candidates; the tighter 0.02/0.01 inflate below decides real
            // contact.
            AABB affectedArea = ragdollBounds.m_82377_(0.06D, 0.03D, 0.06D);
            for (LivingEntity livingEntity : this.level.m_6443_(
                LivingEntity.class,
                affectedArea,
                candidate -> candidate.m_6084_() && !candidate.m_5833_()
            )) {
                AABB otherBounds = livingEntity.m_20191_();
                if (!otherBounds.m_82377_(0.02D, 0.01D, 0.02D).m_82381_(ragdollBounds)) {
                    continue;
                }

                // Both overlap widths must be positive, so mere touching or purely vertical
                // contact gives no push.
                double overlapX = Math.min(ragdollBounds.f_82291_, otherBounds.f_82291_) - Math.max(ragdollBounds.f_82288_, otherBounds.f_82288_);
                double overlapZ = Math.min(ragdollBounds.f_82293_, otherBounds.f_82293_) - Math.max(ragdollBounds.f_82290_, otherBounds.f_82290_);
                if (overlapX <= 0.0D || overlapZ <= 0.0D) {
                    continue;
                }

                Vec3 horizontalVelocity = new Vec3(livingEntity.m_20184_().f_82479_, 0.0D, livingEntity.m_20184_().f_82481_);
                double speed = horizontalVelocity.m_82553_();
                // Standing on top means the other box's bottom lies within 0.04 of the ragdoll's
                // top.
                boolean standingOnTop = otherBounds.f_82289_ >= ragdollBounds.f_82292_ - 0.04D && otherBounds.f_82289_ <= ragdollBounds.f_82292_ + 0.04D;
                // Magnitude is 0.012 on top or 0.008 beside, plus min(0.012, speed × 0.035). For
                // example, speed 0.2 beside gives 0.008 + 0.007 = 0.015. The bonus caps once speed
                // reaches about 0.343.
                Vec3 push = speed > 1.0E-4D
                    ? horizontalVelocity.m_82541_().m_82490_((standingOnTop ? 0.012D : 0.008D) + Math.min(0.012D, speed * 0.035D))
                    : new Vec3(0.0D, 0.0D, 0.0D);
                if (standingOnTop) {
                    push = push.m_82520_(0.0D, 0.01D, 0.0D);
                }
                // A motionless entity beside the ragdoll gives a zero push and is skipped. One
                // standing on top still has the 0.01 lift.
                if (push.m_82556_() <= 1.0E-6D) {
                    continue;
                }
                // The impulse is applied at the other entity's box centre with a fixed amount of
                // 0.9 and no body bias.
                rig.applyImpactImpulse(otherBounds.m_82399_(), push, 0.9F, false);
            }
        }

        private void executeDetachment(PlayerRagdollEntity entity, PendingDetachment pending) {
            PlayerRagdollRig rig = this.rigs.get(entity.m_20148_());
            // Without a rig, the detachment is re-queued and retried by maybeDetachParts on a
            // later tick.
            if (rig == null) {
                this.pendingDetachments.put(entity.m_20148_(), pending);
                return;
            }

            // Any request that includes BODY destroys the whole ragdoll, so every part still
            // visible is detached.
            boolean destroyEntireRagdoll = (pending.partMask() & (1 << VoxelBodyPart.BODY.ordinal())) != 0;
            int effectiveMask = destroyEntireRagdoll ? this.remainingVisibleMask(entity) : pending.partMask();

            int detachedMask = 0;
            int detachIndex = 0;
            for (VoxelBodyPart part : VoxelBodyPart.values()) {
                int bit = 1 << part.ordinal();
                // Parts already hidden are skipped, so repeated or merged masks never spawn a part
                // twice.
                if ((effectiveMask & bit) == 0 || !entity.isPartVisible(part)) {
                    continue;
                }
                // A null result skips this part, which then stays attached and visible.
                DetachedBodyPartEntity detachedPart = ModEntities.DETACHED_BODY_PART.get().m_20615_(this.level);
                if (detachedPart == null) {
                    continue;
                }

                AABB partBounds = RagdollHitResolver.worldBounds(entity, part);
                // Parts fly away from the detachment origin. When a part's centre sits on the
                // origin, a random direction is used instead.
                Vec3 outward = partBounds.m_82399_().m_82546_(pending.origin());
                if (outward.m_82556_() < 1.0E-6D) {
                    outward = new Vec3(
                        this.level.f_46441_.m_188500_() - 0.5D,
                        0.2D + (this.level.f_46441_.m_188500_() * 0.4D),
                        this.level.f_46441_.m_188500_() - 0.5D
                    );
                }
                outward = outward.m_82541_();
                // A sideways kick perpendicular to outward, with a random signed size proportional
                // to baseSpeed × 0.34, adds variety to the spin.
                Vec3 spinKick = new Vec3(-outward.f_82481_, 0.12D + (this.level.f_46441_.m_188500_() * 0.22D), outward.f_82479_);
                if (spinKick.m_82556_() > 1.0E-6D) {
                    spinKick = spinKick.m_82541_().m_82490_((this.level.f_46441_.m_188500_() - 0.5D) * pending.baseSpeed() * 0.34D);
                }
                // Heavier parts are thrown faster and higher, and a whole-body break adds 0.08 and
                // 0.03. For example, a leg with baseSpeed 0.5 as the third spawned part gets 0.5 ×
                // 1.18 × 1.24 ≈ 0.73 outward.
                double baseSpeedFactor = switch (part) {
                    case BODY -> 1.12D;
                    case RIGHT_LEG, LEFT_LEG -> 1.18D;
                    case HEAD -> 1.02D;
                    default -> 0.94D;
                };
                double upwardFactor = switch (part) {
                    case BODY -> 0.13D;
                    case RIGHT_LEG, LEFT_LEG -> 0.12D;
                    case HEAD -> 0.09D;
                    default -> 0.07D;
                };
                if (destroyEntireRagdoll) {
                    baseSpeedFactor += 0.08D;
                    upwardFactor += 0.03D;
                }
                // Each earlier detached part adds 12% speed. The part also inherits 55% of the
                // entity's motion, or 82% on a whole-body break.
                Vec3 velocity = outward.m_82490_(pending.baseSpeed() * baseSpeedFactor * (1.0D + (detachIndex * 0.12D)))
                    .m_82549_(spinKick)
                    .m_82520_(0.0D, upwardFactor + (this.level.f_46441_.m_188500_() * 0.08D), 0.0D)
                    .m_82549_(entity.m_20184_().m_82490_(destroyEntireRagdoll ? 0.82D : 0.55D));
                // The body and legs get a random horizontal push of 0.18 or 0.14 when their
                // horizontal velocity is too small.
                if (part == VoxelBodyPart.BODY || part == VoxelBodyPart.RIGHT_LEG || part == VoxelBodyPart.LEFT_LEG) {
                    Vec3 horizontalVelocity = new Vec3(velocity.f_82479_, 0.0D, velocity.f_82481_);
                    if (horizontalVelocity.m_82556_() < 0.012D) {
                        Vec3 randomYaw = new Vec3(
                            this.level.f_46441_.m_188500_() - 0.5D,
                            0.0D,
                            this.level.f_46441_.m_188500_() - 0.5D
                        );
                        // Guards normalizing a zero vector.
                        if (randomYaw.m_82556_() < 1.0E-6D) {
                            randomYaw = new Vec3(1.0D, 0.0D, 0.0D);
                        }
                        double horizontalPush = part == VoxelBodyPart.BODY ? 0.18D : 0.14D;
                        velocity = velocity.m_82549_(randomYaw.m_82541_().m_82490_(horizontalPush));
                    }
                }
                detachedPart.bindFrom(entity, part, velocity, pending.groundBloodTrailTicks());
                this.level.m_7967_(detachedPart);
                // BODY is spawned but never passed to rig.detach; a whole-body break discards the
                // entity below instead.
                if (part != VoxelBodyPart.BODY) {
                    rig.detach(part);
                }
                detachedMask |= bit;
                detachIndex++;
                DamageEventTracker.clearPartHistory(entity.m_20148_(), part);
            }

            // Once parts are hidden, the entity is discarded via m_146870_ if the body went or
            // nothing stays visible. Otherwise its pose is refreshed from the rig that just lost
            // parts.
            if (detachedMask != 0) {
                entity.hideParts(detachedMask);
                if (destroyEntireRagdoll || this.remainingVisibleMask(entity) == 0) {
                    entity.m_146870_();
                } else {
                    Vec3 syncPosition = rig.entitySyncPosition();
                    entity.applyServerPose(rig.captureSnapshot(syncPosition), syncPosition, rig.entitySyncVelocity());
                }
            }
        }

        /**
         * Picks the part whose bounds have the smallest f_82289_. The result is null when no part
         * is visible.
         */
        private VoxelBodyPart lowestVisiblePart(PlayerRagdollEntity entity) {
            VoxelBodyPart lowestPart = null;
            double lowestY = Double.POSITIVE_INFINITY;
            for (VoxelBodyPart part : VoxelBodyPart.values()) {
                if (!entity.isPartVisible(part)) {
                    continue;
                }
                AABB bounds = RagdollHitResolver.worldBounds(entity, part);
                if (bounds.f_82289_ < lowestY) {
                    lowestY = bounds.f_82289_;
                    lowestPart = part;
                }
            }
            return lowestPart;
        }

        /**
         * Scores each visible part by how far its centre lies along the movement direction from
         * the entity position. Velocity near zero falls back to the lowest part.
         */
        private VoxelBodyPart leadingVisiblePart(PlayerRagdollEntity entity, Vec3 velocity) {
            if (velocity.m_82556_() < 1.0E-6D) {
                return this.lowestVisiblePart(entity);
            }
            Vec3 moveDir = velocity.m_82541_();
            VoxelBodyPart bestPart = null;
            double bestScore = Double.NEGATIVE_INFINITY;
            for (VoxelBodyPart part : VoxelBodyPart.values()) {
                if (!entity.isPartVisible(part)) {
                    continue;
                }
                AABB bounds = RagdollHitResolver.worldBounds(entity, part);
                Vec3 offset = bounds.m_82399_().m_82546_(entity.m_20182_());
                double score = offset.m_82526_(moveDir);
                if (score > bestScore) {
                    bestScore = score;
                    bestPart = part;
                }
            }
            return bestPart;
        }

        private boolean isEmpty() {
            return this.entities.isEmpty();
        }

        /**
         * Iterates a copy, because removeTracked also removes each ID from this set.
         */
        private void flushDeferredUntracks() {
            if (this.deferredUntracks.isEmpty()) {
                return;
            }
            for (UUID entityId : new ArrayList<>(this.deferredUntracks)) {
                this.removeTracked(entityId);
            }
            this.deferredUntracks.clear();
        }

        /**
         * The result is limited to ALL_PARTS_MASK, so only bits of defined parts are set.
         */
        private int remainingVisibleMask(PlayerRagdollEntity entity) {
            int mask = 0;
            for (VoxelBodyPart part : VoxelBodyPart.values()) {
                if (entity.isPartVisible(part)) {
                    mask |= 1 << part.ordinal();
                }
            }
            return mask & ALL_PARTS_MASK;
        }

        /**
         * Every rig is destroyed before the physics world that holds them.
         */
        private void destroy() {
            for (PlayerRagdollRig rig : this.rigs.values()) {
                rig.destroy();
            }
            this.rigs.clear();
            this.entities.clear();
            this.pendingDetachments.clear();
            this.lastFallImpactTick.clear();
            this.deferredUntracks.clear();
            this.physicsWorld.destroy();
        }
    }

    /**
     * One queued detachment per entity. origin is the point that parts fly away from.
     */
    private record PendingDetachment(int partMask, Vec3 origin, double baseSpeed, int groundBloodTrailTicks) {
        /**
         * Masks are ORed, the newer origin wins, and speed and trail ticks take the maximum. For
         * example, 0b0010 at 0.5 merged with 0b1000 at 0.8 gives 0b1010 at 0.8.
         */
        private PendingDetachment merge(PendingDetachment other) {
            return new PendingDetachment(
                this.partMask | other.partMask,
                other.origin,
                Math.max(this.baseSpeed, other.baseSpeed),
                Math.max(this.groundBloodTrailTicks, other.groundBloodTrailTicks)
            );
        }
    }
}
