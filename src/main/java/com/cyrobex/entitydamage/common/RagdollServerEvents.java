/*
 * Turns a server player's death into a ragdoll entity and, after an explosion, carves voxel damage
 * into that ragdoll, pushes it away from the blast and detaches limbs. Explosion detonations also
 * push existing ragdolls and detached parts, and each server level tick advances both managers.
 * DamageEventTracker's per-player history is read at death and cleared at death, logout and clone.
 * An optional self-test fills PENDING_SELF_TEST_KILLS at login and empties it in the level tick,
 * killing each player once their due tick arrives.
 */
package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.EntityDamageMod;
import com.cyrobex.entitydamage.common.entity.PlayerRagdollEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every handler is static and the constructor is private, so the bus calls the handlers on the
 * class and no instance ever exists.
 */
@Mod.EventBusSubscriber(modid = "entity_damage")
public final class RagdollServerEvents {
    /**
     * Boolean.getBoolean reads a JVM system property once, when the class loads, and is true only
     * when that property equals "true" in any letter case.
     */
    private static final boolean RAGDOLL_SELF_TEST_ENABLED =
        Boolean.getBoolean("entity_damage.ragdoll_self_test_kill");
    /**
     * 40 ticks is two seconds at the normal rate of 20 ticks per second.
     */
    private static final long SELF_TEST_DELAY_TICKS = 40L;
    /**
     * Bit positions follow enum ordinals, so a part's bit is always 1 << part.ordinal(); this
     * needs fewer than 32 parts. BODY is the one named part left out.
     */
    private static final int LIMB_PARTS_MASK =
        (1 << VoxelBodyPart.HEAD.ordinal())
            | (1 << VoxelBodyPart.RIGHT_ARM.ordinal())
            | (1 << VoxelBodyPart.LEFT_ARM.ordinal())
            | (1 << VoxelBodyPart.RIGHT_LEG.ordinal())
            | (1 << VoxelBodyPart.LEFT_LEG.ordinal());
    /**
     * Adds BODY's bit, giving the mask that detaches every named part.
     */
    private static final int FULL_PARTS_MASK = LIMB_PARTS_MASK | (1 << VoxelBodyPart.BODY.ordinal());
    /**
     * Maps a player's UUID to the game time at which the self-test kill is due.
     */
    private static final Map<UUID, Long> PENDING_SELF_TEST_KILLS = new HashMap<>();

    private RagdollServerEvents() {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only real server players die into a ragdoll; spectators and client-side copies are
        // skipped.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide() || player.isSpectator()) {
            return;
        }

        EntityType<PlayerRagdollEntity> ragdollType = ModEntities.PLAYER_RAGDOLL.get();
        // create may return null, and then the death proceeds with no ragdoll and no detach.
        PlayerRagdollEntity ragdoll = ragdollType.create(player.serverLevel());
        if (ragdoll == null) {
            return;
        }

        // The ragdoll is bound to the player before it joins the level and is synced right after,
        // so the damage, impulse and detach steps below act on an entity that already exists.
        ragdoll.bind(player);
        player.serverLevel().addFreshEntity(ragdoll);
        ServerRagdollManager.syncNow(ragdoll);
        long gameTime = player.serverLevel().getGameTime();

        // Null when no damage was recorded; every later use checks for null first.
        DamageEventTracker.RecentDamage recentDamage = DamageEventTracker.lastDamage(player.getUUID());
        // Both steps run as separate statements, so gore still applies when the crater changed,
        // and tracking is synced once if either changed anything.
        boolean craterChanged = applyPostDeathExplosionCrater(ragdoll, recentDamage);
        boolean goreChanged = applyExplosionGore(ragdoll, recentDamage);
        if (craterChanged || goreChanged) {
            VoxelDamageManager.syncTracking(ragdoll, ragdoll.getUUID());
        }
        if (recentDamage != null && recentDamage.explosive() && recentDamage.sourcePos() != null) {
            // For a direct explosive projectile the strength is max(6, amount*0.45), so 20 damage
            // gives 9.0; otherwise it is max(3.5, amount*0.24), so 10 damage gives 3.5.
            ServerRagdollManager.applyExplosionImpulse(
                ragdoll,
                recentDamage.sourcePos(),
                recentDamage.isDirectExplosiveProjectile()
                    ? Math.max(6.0F, recentDamage.amount() * 0.45F)
                    : Math.max(3.5F, recentDamage.amount() * 0.24F)
            );
        }

        // Starts from the per-part hit-count burst check, which has a fixed detach speed of 0.32.
        int detachMask = burstDetachMask(player.getUUID(), gameTime);
        double detachSpeed = detachMask != 0 ? 0.32 : 0.0;

        // Explosive deaths add limb detaches on top of the burst check.
        if (recentDamage != null && recentDamage.explosive() && recentDamage.sourcePos() != null) {
            int explosionMask = explosionDetachMask(player, recentDamage, gameTime);
            if (explosionMask != 0) {
                detachMask |= explosionMask;
                // Math.max keeps the faster speed. A hit of 20 or more on a player above 10
                // health, the case that yields the full mask, gives 0.64; any other explosion
                // gives 0.43.
                detachSpeed = Math.max(detachSpeed, recentDamage.amount() >= 20.0F && recentDamage.healthBefore() > 10.0F ? 0.64 : 0.43);
            }
        }

        if (detachMask != 0) {
            // Without a source position, parts fly out from the player's own position.
            Vec3 origin = recentDamage != null && recentDamage.sourcePos() != null
                ? recentDamage.sourcePos()
                : player.position();

            // Any explosive death takes the immediate path, even one with no source position whose
            // mask came only from the burst check.
            if (recentDamage != null && recentDamage.explosive()) {
                // Explosions detach immediately instead of on a schedule.
                ServerRagdollManager.detachNow(ragdoll, detachMask, origin, detachSpeed, 60);
            } else {
                ServerRagdollManager.scheduleDetach(ragdoll, detachMask, origin, detachSpeed);
            }
        }

        // The history is cleared once it has been used, so a later death cannot reuse these hits.
        DamageEventTracker.clear(player.getUUID());
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Only server levels hold ragdolls and detached parts to push.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        Explosion explosion = event.getExplosion();
        Vec3 center = explosion.getPosition();

        double radius = estimateExplosionRadius(event);
        // Ragdolls get max(2.2, r*2.6) and max(4.5, r*3). Detached parts get max(1.2, r*1.1) and
        // max(4.0, r*2.5). With r = 4 that is 10.4 and 12.0 for ragdolls, and 4.4 and 10.0 for
        // detached parts.
        ServerRagdollManager.applyExplosionImpulse(
            level,
            center,
            Math.max(2.2F, (float) (radius * 2.6)),
            Math.max(4.5, radius * 3.0)
        );
        ServerDetachedPartManager.applyExplosionImpulse(
            level,
            center,
            Math.max(1.2F, (float) (radius * 1.1)),
            Math.max(4.0, radius * 2.5)
        );
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // When the property is not set, nothing is scheduled and the tick loop below never runs.
        if (!RAGDOLL_SELF_TEST_ENABLED || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // A player logging in at game time 1000 is due at 1040; logging in again overwrites the
        // earlier entry.
        long dueTick = player.serverLevel().getGameTime() + SELF_TEST_DELAY_TICKS;
        PENDING_SELF_TEST_KILLS.put(player.getUUID(), dueTick);
        EntityDamageMod.LOGGER.info("Scheduled ragdoll self-test kill for {} at tick {}", player.getScoreboardName(), dueTick);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Drops the pending kill and the damage history, so nothing is kept for a player who is
        // gone.
        PENDING_SELF_TEST_KILLS.remove(player.getUUID());
        DamageEventTracker.clear(player.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Clears under both the old and the new entity's UUID, so history from before a respawn
        // never reaches the next death.
        if (event.getOriginal() instanceof ServerPlayer original) {
            DamageEventTracker.clear(original.getUUID());
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            DamageEventTracker.clear(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per server level at the end of each tick. The self-test compares entries
        // against this level's game time while looking up players server-wide.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }

        if (RAGDOLL_SELF_TEST_ENABLED && !PENDING_SELF_TEST_KILLS.isEmpty()) {
            long gameTime = level.getGameTime();
            Iterator<Map.Entry<UUID, Long>> iterator = PENDING_SELF_TEST_KILLS.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Long> entry = iterator.next();
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
                // Entries for players who are offline or already dead are dropped, not kept for
                // later.
                if (player == null || !player.isAlive()) {
                    iterator.remove();
                    continue;
                }
                // Not due yet; the entry stays for a later tick.
                if (gameTime < entry.getValue()) {
                    continue;
                }

                EntityDamageMod.LOGGER.info("Running ragdoll self-test kill for {}", player.getScoreboardName());
                // The resulting death goes through onLivingDeath like any other, so the full
                // ragdoll path is exercised; the entry is then removed so the kill happens only
                // once.
                player.kill();
                iterator.remove();
            }
        }

        // The managers tick on every END tick, whether or not the self-test is enabled.
        ServerRagdollManager.tick(level);
        ServerDetachedPartManager.tick(level);
    }

    /**
     * A part with more than 5 recent hits detaches. For example, 6 hits on RIGHT_ARM and at most 5
     * elsewhere give only RIGHT_ARM's bit.
     */
    private static int burstDetachMask(UUID playerId, long gameTime) {
        int mask = 0;
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if (DamageEventTracker.recentPartHits(playerId, part, gameTime) > 5) {
                // Torso overload bursts the whole body.
                if (part == VoxelBodyPart.BODY) {
                    return FULL_PARTS_MASK;
                }
                mask |= 1 << part.ordinal();
            }
        }
        return mask;
    }

    /**
     * Takes the farthest affected block centre or entity from the blast centre as the radius, with
     * a minimum of 2.5, which is also the result when both lists are empty.
     */
    private static double estimateExplosionRadius(ExplosionEvent.Detonate event) {
        Vec3 center = event.getExplosion().getPosition();
        double radius = 0.0;
        for (BlockPos pos : event.getAffectedBlocks()) {
            radius = Math.max(radius, Vec3.atCenterOf(pos).distanceTo(center));
        }
        for (Entity entity : event.getAffectedEntities()) {
            radius = Math.max(radius, entity.position().distanceTo(center));
        }
        return Math.max(2.5, radius);
    }

    /**
     * Returns whether the ragdoll's voxel state changed. When the blast source resolves to no hit,
     * no crater is made.
     */
    private static boolean applyPostDeathExplosionCrater(PlayerRagdollEntity ragdoll, DamageEventTracker.RecentDamage recentDamage) {
        if (recentDamage == null || !recentDamage.explosive() || recentDamage.sourcePos() == null) {
            return false;
        }

        VoxelHitResolver.ResolvedHit hit = RagdollHitResolver.resolve(ragdoll, recentDamage.sourcePos());
        if (hit == null) {
            return false;
        }

        // Damage is raised to a floor of 28 for direct projectiles and 14 otherwise; 10 damage
        // from an ordinary blast becomes 14.
        float craterDamage = Math.max(recentDamage.amount(), recentDamage.isDirectExplosiveProjectile() ? 28.0F : 14.0F);
        VoxelDamageState state = VoxelDamageManager.serverState(ragdoll.getUUID());
        if (recentDamage.isDirectExplosiveProjectile()) {
            return DamageImpactProfiles.applyDirectExplosiveImpact(
                state,
                hit,
                craterDamage
            );
        }

        // With craterDamage 14 the profile values are 2.4+14*0.18 = 4.92 and 4.4+14*0.08 = 5.52.
        return state.applyImpact(
            hit.part(),
            hit.voxelX(),
            hit.voxelY(),
            hit.voxelZ(),
            hit.stepX(),
            hit.stepY(),
            hit.stepZ(),
            hit.material(),
            VoxelDamageState.ImpactProfile.explosive(
                craterDamage,
                2.4 + craterDamage * 0.18,
                4.4 + craterDamage * 0.08,
                false,
                false
            )
        );
    }

    /**
     * For each visible part, sprays blood away from the blast and applies one or two random voxel
     * impacts in the spray direction.
     */
    private static boolean applyExplosionGore(PlayerRagdollEntity ragdoll, DamageEventTracker.RecentDamage recentDamage) {
        if (recentDamage == null
            || !recentDamage.explosive()
            || recentDamage.sourcePos() == null
            || !(ragdoll.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        VoxelDamageState state = VoxelDamageManager.serverState(ragdoll.getUUID());
        boolean changed = false;
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if (!ragdoll.isPartVisible(part)) {
                continue;
            }

            Vec3 center = RagdollHitResolver.worldBounds(ragdoll, part).getCenter();
            Vec3 spray = center.subtract(recentDamage.sourcePos());
            // When the part centre sits on the source, a random direction with y between 0.2 and
            // 1.0 is used, so normalize below never works on a zero vector.
            if (spray.lengthSqr() < 1.0E-6) {
                spray = new Vec3(
                    serverLevel.random.nextDouble() - 0.5,
                    0.2 + serverLevel.random.nextDouble() * 0.8,
                    serverLevel.random.nextDouble() - 0.5
                );
            }
            BloodEffects.spawnExplosionBlood(serverLevel, center, spray, Math.max(10.0F, recentDamage.amount() * 0.65F));

            // nextInt(2) returns 0 or 1, giving one or two impacts.
            int extraImpacts = 1 + serverLevel.random.nextInt(2);
            for (int i = 0; i < extraImpacts; i++) {
                // Positions stay 0.15 inside each face. A part 4 voxels wide gives [0.15, 3.85); a
                // part 1 wide gives [0.15, 0.85), since 1-0.3 = 0.7 is above the 0.1 floor.
                double voxelX = 0.15 + serverLevel.random.nextDouble() * Math.max(0.1, part.sizeX() - 0.3);
                double voxelY = 0.15 + serverLevel.random.nextDouble() * Math.max(0.1, part.sizeY() - 0.3);
                double voxelZ = 0.15 + serverLevel.random.nextDouble() * Math.max(0.1, part.sizeZ() - 0.3);
                // Floors and clamps the position to a valid grid cell, only to look up the
                // material there.
                int ix = Mth.clamp(Mth.floor(voxelX), 0, part.sizeX() - 1);
                int iy = Mth.clamp(Mth.floor(voxelY), 0, part.sizeY() - 1);
                int iz = Mth.clamp(Mth.floor(voxelZ), 0, part.sizeZ() - 1);
                VoxelHitResolver.HitMaterial material = state.materialAt(part, part.index(ix, iy, iz));
                Vec3 direction = spray.normalize();
                if (recentDamage.isDirectExplosiveProjectile()) {
                    // Direct projectiles use max(10, amount*0.52): 30 damage gives 15.6.
                    changed |= DamageImpactProfiles.applyDirectExplosiveImpact(
                        state,
                        part,
                        voxelX,
                        voxelY,
                        voxelZ,
                        direction.x,
                        direction.y,
                        direction.z,
                        material,
                        Math.max(10.0F, recentDamage.amount() * 0.52F)
                    );
                } else {
                    // With 20 damage the profile gets 9.0, 7.2 and 5.6 from the three formulas,
                    // plus a random true or false flag.
                    changed |= state.applyImpact(
                        part,
                        voxelX,
                        voxelY,
                        voxelZ,
                        direction.x,
                        direction.y,
                        direction.z,
                        material,
                        VoxelDamageState.ImpactProfile.explosive(
                            Math.max(8.0F, recentDamage.amount() * 0.45F),
                            4.0 + recentDamage.amount() * 0.16,
                            3.8 + recentDamage.amount() * 0.09,
                            serverLevel.random.nextBoolean(),
                            false
                        )
                    );
                }
            }
        }
        // True when at least one impact on any part changed the state.
        return changed;
    }

    /**
     * Picks the parts to detach for an explosive death.
     * Returns a bit mask of body part ordinals.
     */
    private static int explosionDetachMask(ServerPlayer player, DamageEventTracker.RecentDamage recentDamage, long gameTime) {
        // Heavy damage on a still healthy player: whole body pops apart.
        if (recentDamage.amount() >= 20.0F && recentDamage.healthBefore() > 10.0F) {
            return FULL_PARTS_MASK;
        }
        // A direct explosive projectile hit detaches everything.
        if (recentDamage.isDirectExplosiveProjectile()) {
            return FULL_PARTS_MASK;
        }

        // Pick 1–3 of the parts closest to recent impacts.
        List<VoxelBodyPart> nearest = DamageEventTracker.partsByClosestRecentImpact(
            player.getUUID(), recentDamage.sourcePos(), gameTime);
        // Between 1 and 3 parts detach, since nextInt(3) returns 0, 1 or 2.
        int count = 1 + player.getRandom().nextInt(3);
        int mask = 0;
        int used = 0;
        // Parts arrive in closest-impact order, so the first non-BODY parts are the ones taken.
        for (VoxelBodyPart part : nearest) {
            // BODY stays attached.
            if (part == VoxelBodyPart.BODY) {
                continue;
            }
            mask |= (1 << part.ordinal());
            if (++used >= count) {
                break;
            }
        }

        // The mask is empty only when no non-BODY part was listed, so used is still 0 here; a
        // count of 2 then takes HEAD and RIGHT_ARM.
        if (mask == 0) {
            // Fallback: detach limbs in a fixed order.
            List<VoxelBodyPart> fallback = List.of(
                VoxelBodyPart.HEAD, VoxelBodyPart.RIGHT_ARM, VoxelBodyPart.LEFT_ARM,
                VoxelBodyPart.RIGHT_LEG, VoxelBodyPart.LEFT_LEG);
            for (VoxelBodyPart part : fallback) {
                mask |= (1 << part.ordinal());
                if (++used >= count) {
                    break;
                }
            }
        }
        return mask;
    }
}
