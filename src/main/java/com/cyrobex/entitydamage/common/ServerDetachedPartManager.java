/*
 * Drives server-side physics for detached body part entities, keeping one LevelState per level
 * key, each with its own RagdollPhysicsWorld and a rig per tracked entity UUID. track creates the
 * level's state lazily, and untrack or tick tears it down once its entity map empties. Each tick
 * prunes stale entities, steps every rig through one simulation, then copies each rig's pose and
 * velocity back onto its entity and spawns blood effects from the rig's bounds. Untracks that
 * arrive mid-tick are queued and applied when the tick ends, so rigs are never destroyed while
 * they are being iterated.
 */
package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.common.entity.DetachedBodyPartEntity;
import com.cyrobex.entitydamage.common.physx.DetachedBodyPartRig;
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

public final class ServerDetachedPartManager {
    /**
     * Keyed by the level's m_46472_ value; an entry exists only while at least one entity is
     * tracked in that level.
     */
    private static final Map<ResourceKey<Level>, LevelState> LEVEL_STATES = new HashMap<>();

    private ServerDetachedPartManager() {
    }

    public static void track(DetachedBodyPartEntity entity) {
        // Entities whose m_9236_ is not a ServerLevel, or whose m_213877_ is already true, are
        // ignored, so no state or physics world is created for them.
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel) || entity.m_213877_()) {
            return;
        }
        LevelState state = LEVEL_STATES.computeIfAbsent(serverLevel.m_46472_(), key -> new LevelState(serverLevel));
        state.track(entity);
    }

    public static void untrack(DetachedBodyPartEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        LevelState state = LEVEL_STATES.get(serverLevel.m_46472_());
        if (state == null) {
            return;
        }
        state.untrack(entity);
        // The state is dropped as soon as its last entity leaves, destroying the physics world
        // with it; a later track builds a fresh one.
        if (state.isEmpty()) {
            state.destroy();
            LEVEL_STATES.remove(serverLevel.m_46472_());
        }
    }

    public static void applyImpactImpulse(DetachedBodyPartEntity entity, Vec3 hitPos, Vec3 velocity, float amount) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        LevelState state = LEVEL_STATES.get(serverLevel.m_46472_());
        if (state == null) {
            return;
        }
        // Entities that are tracked but have no rig, or that live in a level without a state,
        // silently receive no impulse.
        DetachedBodyPartRig rig = state.rigs.get(entity.m_20148_());
        if (rig != null) {
            rig.applyImpactImpulse(hitPos, velocity, amount);
        }
    }

    public static void applyExplosionImpulse(ServerLevel level, Vec3 center, float strength, double radius) {
        LevelState state = LEVEL_STATES.get(level.m_46472_());
        if (state == null) {
            return;
        }
        for (Map.Entry<UUID, DetachedBodyPartRig> entry : state.rigs.entrySet()) {
            DetachedBodyPartEntity entity = state.entities.get(entry.getKey());
            if (entity == null || entity.m_213877_()) {
                continue;
            }
            // The threshold is radius times radius, so radius 4 admits only entities whose
            // m_82557_ value against the centre is at most 16.
            if (entity.m_20182_().m_82557_(center) > radius * radius) {
                continue;
            }
            entry.getValue().applyExplosionImpulse(center, strength);
        }
    }

    /**
     * Expected to be called once per server tick per level; levels with no state cost a single map
     * lookup.
     */
    public static void tick(ServerLevel level) {
        LevelState state = LEVEL_STATES.get(level.m_46472_());
        if (state == null) {
            return;
        }
        state.tick();
        if (state.isEmpty()) {
            state.destroy();
            LEVEL_STATES.remove(level.m_46472_());
        }
    }

    private static final class LevelState {
        private final ServerLevel level;
        private final RagdollPhysicsWorld physicsWorld;
        /**
         * The entity and rig maps share UUID keys; the two blood maps hold the game time of the
         * last spawn per entity, for cooldowns.
         */
        private final Map<UUID, DetachedBodyPartEntity> entities = new HashMap<>();
        private final Map<UUID, DetachedBodyPartRig> rigs = new HashMap<>();
        private final Map<UUID, Long> lastLandingBloodTick = new HashMap<>();
        private final Map<UUID, Long> lastTrailBloodTick = new HashMap<>();
        // Untracks requested while ticking are applied once the tick finishes.
        private final Set<UUID> deferredUntracks = new HashSet<>();
        /**
         * True only between the start of the simulation and the finally block, while rig and
         * entity maps are being iterated.
         */
        private boolean ticking;

        private LevelState(ServerLevel level) {
            this.level = level;
            this.physicsWorld = new RagdollPhysicsWorld(level);
        }

        private void track(DetachedBodyPartEntity entity) {
            // Re-tracking cancels any untrack queued earlier in the same tick, so the rig
            // survives.
            deferredUntracks.remove(entity.m_20148_());
            entities.put(entity.m_20148_(), entity);
            // computeIfAbsent means a duplicate track only swaps the entity reference and keeps
            // the existing rig and its physics state.
            rigs.computeIfAbsent(entity.m_20148_(), ignored -> new DetachedBodyPartRig(
                    physicsWorld,
                    entity.bodyPart(),
                    entity.poseSnapshot().part(entity.bodyPart()),
                    entity.m_20182_(),
                    entity.initialVelocity()
            ));
        }

        private void untrack(DetachedBodyPartEntity entity) {
            // Removing now would destroy a rig that the tick loop may still touch, so the removal
            // is queued instead.
            if (ticking) {
                deferredUntracks.add(entity.m_20148_());
                return;
            }
            removeTracked(entity.m_20148_());
        }

        private void removeTracked(UUID entityId) {
            // Blood cooldown times are cleared here too, so a part tracked again under the same
            // UUID starts without a cooldown.
            deferredUntracks.remove(entityId);
            entities.remove(entityId);
            lastLandingBloodTick.remove(entityId);
            lastTrailBloodTick.remove(entityId);
            DetachedBodyPartRig rig = rigs.remove(entityId);
            if (rig != null) {
                rig.destroy();
            }
        }

        private void tick() {
            // Untracks left over from earlier are applied first, so no rig queued for removal is
            // simulated.
            flushDeferredUntracks();

            Iterator<Map.Entry<UUID, DetachedBodyPartEntity>> iterator = entities.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, DetachedBodyPartEntity> entry = iterator.next();
                DetachedBodyPartEntity entity = entry.getValue();
                // An entry is dropped if its entity is null, its m_213877_ is true or it has moved
                // to another level; its rig is destroyed in the same pass.
                if (entity == null || entity.m_213877_() || entity.m_9236_() != level) {
                    DetachedBodyPartRig rig = rigs.remove(entry.getKey());
                    if (rig != null) {
                        rig.destroy();
                    }
                    iterator.remove();
                }
            }
            // With nothing left, the method returns before simulating; the static tick then sees
            // the state empty and destroys it.
            if (entities.isEmpty()) {
                return;
            }

            ticking = true;
            try {
                // The rigs are copied before beginTick and simulate, so the list passed to the
                // physics world does not change if callbacks alter the map.
                ArrayList<DetachedBodyPartRig> activeRigs = new ArrayList<>(rigs.values());
                for (DetachedBodyPartRig rig : activeRigs) {
                    rig.beginTick();
                }
                physicsWorld.simulate(activeRigs);

                // Iterating a copy keeps the loop valid if entity callbacks track or untrack
                // parts; entries queued for untrack are skipped.
                for (Map.Entry<UUID, DetachedBodyPartRig> entry : new ArrayList<>(rigs.entrySet())) {
                    if (deferredUntracks.contains(entry.getKey())) {
                        continue;
                    }
                    DetachedBodyPartEntity entity = entities.get(entry.getKey());
                    DetachedBodyPartRig rig = entry.getValue();
                    if (entity == null || rig == null || entity.m_213877_()) {
                        continue;
                    }
                    rig.captureCurrentState();
                    Vec3 syncPosition = rig.entitySyncPosition();
                    entity.applyServerPose(rig.captureSnapshot(syncPosition), syncPosition, rig.entitySyncVelocity());
                    softenEntityCollision(rig);
                    maybeSpawnHitBleeding(entity, rig);
                    maybeSpawnTrailBlood(entity, rig);
                    maybeSpawnLandingBlood(entity, rig);
                    // Rechecked because the pose and blood steps above may have removed or
                    // untracked the entity; only live parts sync to tracking.
                    if (!entity.m_213877_() && !deferredUntracks.contains(entry.getKey())) {
                        entity.syncPoseToTracking();
                    }
                }
            } finally {
                ticking = false;
                // Runs even when the simulation throws, so the flag never stays set and queued
                // removals are never lost.
                flushDeferredUntracks();
            }
        }

        private void softenEntityCollision(DetachedBodyPartRig rig) {
            AABB baseBounds = rig.physicsBounds();
            // The query box is grown a little, but the overlap test below uses the unexpanded
            // bounds, so only near-touching living entities push the part.
            AABB bounds = baseBounds.m_82377_(0.05, 0.03, 0.05);
            for (LivingEntity living : level.m_6443_(LivingEntity.class, bounds, other -> other.m_6084_() && !other.m_5833_())) {
                AABB otherBox = living.m_20191_();
                AABB otherProbe = otherBox.m_82377_(0.02, 0.01, 0.02);
                if (!otherProbe.m_82381_(baseBounds)) {
                    continue;
                }

                double overlapX = Math.min(baseBounds.f_82291_, otherBox.f_82291_) - Math.max(baseBounds.f_82288_, otherBox.f_82288_);
                double overlapZ = Math.min(baseBounds.f_82293_, otherBox.f_82293_) - Math.max(baseBounds.f_82290_, otherBox.f_82290_);
                // Only horizontal overlap counts; a box that touches on one axis but has zero or
                // negative overlap on X or Z is skipped.
                if (overlapX <= 0.0 || overlapZ <= 0.0) {
                    continue;
                }

                Vec3 incomingVelocity = new Vec3(living.m_20184_().f_82479_, 0.0, living.m_20184_().f_82481_);
                // Treated as standing when the other box's f_82289_ lies within 0.04 of the rig
                // box's f_82289_ to f_82292_ range.
                boolean likelyStandingOnLimb = otherBox.f_82289_ >= baseBounds.f_82289_ - 0.04 && otherBox.f_82289_ <= baseBounds.f_82292_ + 0.04;
                // The scale factor is 0.01 (0.016 when standing) plus min(0.012, speed times
                // 0.04); at horizontal speed 0.2, standing gives 0.016 + 0.008 = 0.024.
                Vec3 horizontalImpulse = incomingVelocity.m_82556_() > 1.0E-6
                        ? incomingVelocity.m_82541_().m_82490_((likelyStandingOnLimb ? 0.016 : 0.01) + Math.min(0.012, incomingVelocity.m_82553_() * 0.04))
                        : new Vec3(0.0, 0.0, 0.0);
                Vec3 impulse = likelyStandingOnLimb
                        ? horizontalImpulse.m_82520_(0.0, 0.01, 0.0)
                        : horizontalImpulse;
                // A still entity beside the part gives a zero impulse and is skipped, while a
                // still entity standing on it still gets the 0.01 upward push, whose square of
                // 0.0001 exceeds 1.0E-6.
                if (impulse.m_82556_() <= 1.0E-6) {
                    continue;
                }

                rig.applyImpactImpulse(otherBox.m_82399_(), impulse, 0.9f);
            }
        }

        private void maybeSpawnLandingBlood(DetachedBodyPartEntity entity, DetachedBodyPartRig rig) {
            double fallingSpeed = Math.max(0.0, -rig.entitySyncVelocity().f_82480_);
            // Falling speed is the negated vertical sync velocity, floored at zero; a velocity of
            // -0.5 passes with speed 0.5 and later gives 0.5 times 8 = 4.0 to spawnFallBlood.
            if (fallingSpeed < 0.18) {
                return;
            }

            long gameTime = level.m_46467_();
            long lastTick = lastLandingBloodTick.getOrDefault(entity.m_20148_(), Long.MIN_VALUE);
            // Eight-tick cooldown: after a spawn at game time 100, time 107 is skipped and time
            // 108 may spawn again.
            if (lastTick != Long.MIN_VALUE && gameTime - lastTick < 8L) {
                return;
            }

            AABB bounds = rig.physicsBounds();
            Vec3 from = new Vec3(bounds.m_82399_().f_82479_, bounds.f_82289_ + 0.06, bounds.m_82399_().f_82481_);
            // The ray starts 0.06 above the bounds' f_82289_ and runs 0.30 down, so it only finds
            // ground within 0.24 below that edge.
            Vec3 to = from.m_82520_(0.0, -0.30, 0.0);
            BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            if (hit.m_6662_() != HitResult.Type.BLOCK) {
                return;
            }

            BloodEffects.spawnFallBlood(level, hit.m_82450_(), fallingSpeed * 8.0);
            lastLandingBloodTick.put(entity.m_20148_(), gameTime);
        }

        private void maybeSpawnTrailBlood(DetachedBodyPartEntity entity, DetachedBodyPartRig rig) {
            if (entity.groundBloodTrailTicks() <= 0) {
                return;
            }

            long gameTime = level.m_46467_();
            long lastTick = lastTrailBloodTick.getOrDefault(entity.m_20148_(), Long.MIN_VALUE);
            // Trail stains use a four-tick cooldown, stored separately from the landing one.
            if (lastTick != Long.MIN_VALUE && gameTime - lastTick < 4L) {
                return;
            }

            AABB bounds = rig.physicsBounds();
            Vec3 from = new Vec3(bounds.m_82399_().f_82479_, bounds.f_82289_ + 0.08, bounds.m_82399_().f_82481_);
            // This ray starts 0.08 above the f_82289_ edge and runs 0.40 down, so it reaches 0.32
            // below that edge.
            Vec3 to = from.m_82520_(0.0, -0.40, 0.0);
            BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            if (hit.m_6662_() != HitResult.Type.BLOCK) {
                return;
            }

            float radius = 0.12f + level.f_46441_.m_188501_() * 0.10f;
            // The lifetime is 20 times a tick count drawn from f_46441_ with a base of 28, so it
            // is always at least 560.
            int lifeTicks = 20 * (28 + level.f_46441_.m_188503_(30));
            BloodEffects.spawnGroundTrailBlood(level, hit, radius, lifeTicks);
            lastTrailBloodTick.put(entity.m_20148_(), gameTime);
        }

        private void maybeSpawnHitBleeding(DetachedBodyPartEntity entity, DetachedBodyPartRig rig) {
            if (entity.hitBleedTicks() <= 0) {
                return;
            }

            AABB bounds = rig.physicsBounds();
            Vec3 spraySource = new Vec3(
                    bounds.m_82399_().f_82479_,
                    Math.max(bounds.f_82289_ + 0.05, bounds.m_82399_().f_82480_),
                    bounds.m_82399_().f_82481_
            ).m_82520_(
                    (level.f_46441_.m_188500_() - 0.5) * 0.08,
                    level.f_46441_.m_188500_() * 0.05,
                    (level.f_46441_.m_188500_() - 0.5) * 0.08
            );

            // Drips fall on even counts and ground stains only on multiples of six: at 12 both
            // fire, at 8 only the drip, at 9 neither.
            if (entity.hitBleedTicks() % 2 == 0) {
                BloodEffects.spawnBleedingDrip(level, spraySource, entity.hitBleedIntensity() * 1.35f);
            }

            if (entity.hitBleedTicks() % 6 != 0) {
                return;
            }

            Vec3 to = spraySource.m_82520_(0.0, -1.10, 0.0);
            BlockHitResult hit = level.m_45547_(new ClipContext(spraySource, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            if (hit.m_6662_() != HitResult.Type.BLOCK) {
                return;
            }

            // The intensity term is capped at 0.10, which it reaches at intensity 12.5; intensity
            // 5 adds 0.04.
            float radius = 0.12f + level.f_46441_.m_188501_() * 0.08f + Math.min(0.10f, entity.hitBleedIntensity() * 0.008f);
            int lifeTicks = 20 * (20 + level.f_46441_.m_188503_(26));
            BloodEffects.spawnGroundTrailBlood(level, hit, radius, lifeTicks);
        }

        /**
         * Emptiness is judged by entities only, which can stay non-empty while untracks wait in
         * the deferred set.
         */
        private boolean isEmpty() {
            return entities.isEmpty();
        }

        private void flushDeferredUntracks() {
            if (deferredUntracks.isEmpty()) {
                return;
            }
            // Iterates a copy because removeTracked also deletes from the deferred set.
            for (UUID entityId : new ArrayList<>(deferredUntracks)) {
                removeTracked(entityId);
            }
            deferredUntracks.clear();
        }

        /**
         * Rigs are destroyed before the physics world that created them, and every map is cleared
         * so the state holds no entity references afterwards.
         */
        private void destroy() {
            for (DetachedBodyPartRig rig : rigs.values()) {
                rig.destroy();
            }
            rigs.clear();
            entities.clear();
            lastLandingBloodTick.clear();
            lastTrailBloodTick.clear();
            deferredUntracks.clear();
            physicsWorld.destroy();
        }
    }
}
