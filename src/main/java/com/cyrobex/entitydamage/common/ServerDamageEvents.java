/*
 * Reacts to damage taken by server-side players by finding which voxel of which body part was
 * struck, applying the impact to that player's VoxelDamageState, recording the damage, spawning
 * blood and starting bleeding for projectile hits. Per-tick handling counts down bleeding drips
 * and, after 400 consecutive ticks where m_21223_ stays within 0.001 of m_21233_, gradually
 * restores voxel damage. The login, start-tracking, death-clone and logout handlers send voxel
 * state to viewers, or reset and discard it. Two static maps keyed by player UUID hold bleeding
 * state and the full-health counter, and every death-clone, logout and guard path removes both
 * entries.
 */
package com.cyrobex.entitydamage.common;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "entity_damage")
public final class ServerDamageEvents {
    /**
     * Length of a bleed in player ticks; each bullet hit resets the countdown to this value, so a
     * bleed that is not refreshed lasts 120 ticks.
     */
    private static final int BLEED_DURATION_TICKS = 120;
    /**
     * Consecutive qualifying ticks needed before tickVoxelRecovery starts restoring; any resolved
     * hit in onLivingHurt removes the counter, so the wait starts again from zero.
     */
    private static final int FULL_HEALTH_REGEN_DELAY_TICKS = 400;
    /**
     * Created by refreshBleeding and removed on expiry, on the onPlayerTick guard, on death clone
     * and on logout.
     */
    private static final Map<UUID, BleedingState> ACTIVE_BLEEDS = new HashMap<>();
    private static final Map<UUID, Integer> FULL_HEALTH_TICKS = new HashMap<>();

    private ServerDamageEvents() {
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_()) {
            return;
        }

        Entity direct = event.getSource().m_7640_();
        // Zero or negative amounts produce no impact, no damage record and no blood.
        if (event.getAmount() <= 0.0F) {
            return;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        float healthBefore = player.m_21223_();
        long gameTime = serverPlayer.m_284548_().m_46467_();
        // The pending-hit query only runs when there is no direct entity, so in that case the
        // explosive flag comes from the newest pending hit at this game time.
        boolean latestExplosiveProjectile = direct == null && VoxelDamageManager.latestPendingHitWasExplosiveProjectile(serverPlayer.m_20148_(), gameTime);
        boolean directExplosiveProjectile = latestExplosiveProjectile || DamageImpactProfiles.isDirectExplosiveProjectile(event.getSource(), direct);
        // Each direct entity is only processed once per tick for this player
        if (direct != null && !VoxelDamageManager.markImpactProcessed(serverPlayer.m_20148_(), direct.m_20148_(), gameTime)) {
            return;
        }
        // A hit with a direct entity is looked up by that entity's UUID; without one, the newest
        // pending hit for the current game time is used instead.
        VoxelHitResolver.ResolvedHit hit = direct != null
                ? VoxelDamageManager.consumePendingHit(serverPlayer.m_20148_(), direct.m_20148_())
                : VoxelDamageManager.consumeLatestPendingHit(serverPlayer.m_20148_(), gameTime);
        if (hit == null) {
            hit = resolveFallbackHit(serverPlayer, direct, event.getSource());
        }

        // Without a resolvable hit the damage is still recorded, with a null hit, but no voxel
        // change, blood, bleeding or recovery reset happens.
        if (hit == null) {
            DamageEventTracker.recordDamage(serverPlayer, event.getSource(), event.getAmount(), healthBefore, null, directExplosiveProjectile);
            return;
        }

        VoxelDamageState state = VoxelDamageManager.serverState(serverPlayer.m_20148_());
        boolean changed;
        // The explosive profile needs both the projectile flag and the f_268415_ tag; an explosive
        // projectile whose source lacks the tag goes through applyImpact with a fromSource
        // profile.
        boolean directExplosiveHit = directExplosiveProjectile && event.getSource().m_269533_(DamageTypeTags.f_268415_);
        if (directExplosiveHit) {
            changed = DamageImpactProfiles.applyDirectExplosiveImpact(state, hit, event.getAmount());
        } else {
            changed = state.applyImpact(
                    hit.part(),
                    hit.voxelX(),
                    hit.voxelY(),
                    hit.voxelZ(),
                    hit.stepX(),
                    hit.stepY(),
                    hit.stepZ(),
                    hit.material(),
                    DamageImpactProfiles.fromSource(
                            event.getSource(),
                            direct,
                            event.getAmount(),
                            false
                    )
            );
        }

        DamageEventTracker.recordDamage(serverPlayer, event.getSource(), event.getAmount(), healthBefore, hit, directExplosiveProjectile);

        if (directExplosiveHit) {
            BloodEffects.spawnExplosionBlood(serverPlayer.m_284548_(), hit.worldHitPos(),
                    impactVelocity(player, event.getSource(), direct, hit.worldHitPos()),
                    event.getAmount());
        } else {
            BloodEffects.spawnImpactBlood(serverPlayer.m_284548_(), hit.worldHitPos(),
                    impactVelocity(player, event.getSource(), direct, hit.worldHitPos()),
                    event.getAmount());
        }
        // Bleeding is started or refreshed only for non-f_268415_ hits from a TaczCompat bullet or
        // a Projectile.
        if (isBulletImpact(event.getSource(), direct)) {
            refreshBleeding(serverPlayer, hit.part(), event.getAmount());
        }
        FULL_HEALTH_TICKS.remove(serverPlayer.m_20148_());

        // Clients are synced only when the voxel state reported a change.
        if (changed) {
            VoxelDamageManager.sync(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles each player tick once, in the END phase, and only for ServerPlayer instances.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
            return;
        }

        // Clearing both maps here means bleeding does not resume and the recovery counter does not
        // carry over once the guard stops firing.
        if (!player.m_6084_() || player.m_5833_()) {
            ACTIVE_BLEEDS.remove(player.m_20148_());
            FULL_HEALTH_TICKS.remove(player.m_20148_());
            return;
        }

        tickBleeding(player);
        tickVoxelRecovery(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer receiver)) {
            return;
        }

        // Sends the newcomer the stored voxel state of every player in the list, including the
        // newcomer itself.
        for (ServerPlayer other : receiver.f_8924_.m_6846_().m_11314_()) {
            VoxelDamageManager.syncTo(receiver, other.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer tracker)) {
            return;
        }

        if (event.getTarget() instanceof Player targetPlayer) {
            VoxelDamageManager.syncTo(tracker, targetPlayer.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only clones caused by death reset state; other clones keep the existing voxel damage.
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The reset and pose removal come before sync so the sync runs after the reset state is in
        // place.
        VoxelDamageManager.resetServerState(player.m_20148_());
        VoxelPoseSyncManager.removeServerPose(player.m_20148_());
        VoxelDamageManager.sync(player);
        ACTIVE_BLEEDS.remove(player.m_20148_());
        FULL_HEALTH_TICKS.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        VoxelDamageManager.removeServerState(event.getEntity().m_20148_());
        VoxelPoseSyncManager.removeServerPose(event.getEntity().m_20148_());
        ACTIVE_BLEEDS.remove(event.getEntity().m_20148_());
        FULL_HEALTH_TICKS.remove(event.getEntity().m_20148_());
    }

    /**
     * Used when no pending hit was stored; the cases are tried in order and the first match wins,
     * or null if none applies.
     */
    private static VoxelHitResolver.ResolvedHit resolveFallbackHit(ServerPlayer target, Entity direct, DamageSource source) {
        // Checked before the Projectile case so a TaczCompat bullet that is also a Projectile is
        // resolved from the entity itself.
        if (TaczCompat.isTaczBullet(direct)) {
            return VoxelHitResolver.resolve(target, direct);
        }

        if (direct instanceof Projectile projectile) {
            Vec3 start = projectile.m_20182_();
            // Traces the segment from the projectile's m_20182_ position to that position plus its
            // m_20184_ vector.
            Vec3 end = start.m_82549_(projectile.m_20184_());
            return VoxelHitResolver.resolve(target, start, end);
        }

        if (direct instanceof LivingEntity living) {
            return PreciseHitboxHelper.resolveMeleeHit(target, living);
        }

        Vec3 sourcePos = source.m_7270_();
        if (sourcePos != null) {
            return VoxelHitResolver.resolve(target, sourcePos);
        }

        return null;
    }

    /**
     * Builds the vector passed to the blood spawners, preferring the direct entity's m_20184_ and
     * then the source position.
     */
    private static Vec3 impactVelocity(Player target, DamageSource source, Entity direct, Vec3 hitPos) {
        if (direct == null) {
            Vec3 sourcePos = source.m_7270_();
            if (sourcePos != null) {
                Vec3 delta = hitPos.m_82546_(sourcePos);
                // The 1.0E-6 threshold skips a zero-length delta, such as a source position equal
                // to the hit position, and falls through to the target-based vector.
                if (delta.m_82556_() > 1.0E-6D) {
                    return delta.m_82541_().m_82490_(0.55D);
                }
            }
            return target.m_20154_().m_82490_(-0.25D);
        }

        Vec3 movement = direct.m_20184_();
        if (movement.m_82556_() > 1.0E-6D) {
            return movement;
        }
        if (direct instanceof LivingEntity living) {
            return living.m_20154_().m_82490_(0.45D);
        }
        // Last resort when the direct entity has a negligible m_20184_ and is not a LivingEntity.
        return new Vec3(0.0D, 0.0D, 0.45D);
    }

    private static void refreshBleeding(ServerPlayer player, VoxelBodyPart part, float amount) {
        BleedingState state = ACTIVE_BLEEDS.computeIfAbsent(player.m_20148_(), ignored -> new BleedingState());
        state.remainingTicks = BLEED_DURATION_TICKS;
        state.part = part;
        float partBonus = switch (part) {
            case HEAD -> 1.35F;
            case BODY -> 0.80F;
            case LEFT_ARM, RIGHT_ARM -> 0.45F;
            case LEFT_LEG, RIGHT_LEG -> 0.30F;
        };
        // For a 5-point HEAD hit the first argument is 1.8 + 5 × 0.60 + 1.35 = 6.15, bounded with
        // 2.20 and 10.50.
        float hitIntensity = Mth.m_14036_(1.8F + amount * 0.60F + partBonus, 2.20F, 10.50F);
        // Earlier intensity carries over at 72%: a bleed at 10.0 followed by a hit worth 4.0
        // becomes max(7.2, 4.0) = 7.2. The default 1.0 gives 0.72, below the 2.20 floor, so a
        // first hit sets the intensity alone.
        state.intensity = Mth.m_14036_(Math.max(state.intensity * 0.72F, hitIntensity), 2.20F, 10.50F);
    }

    private static void tickBleeding(ServerPlayer player) {
        BleedingState state = ACTIVE_BLEEDS.get(player.m_20148_());
        if (state == null) {
            return;
        }

        // The decrement comes first, so a fresh bleed is checked at 119 down to 1 and removed on
        // the 120th tick. That gives 29 drips at interval 4, or 39 at interval 3.
        if (--state.remainingTicks <= 0) {
            ACTIVE_BLEEDS.remove(player.m_20148_());
            return;
        }

        // Heavier bleeding drips more often
        int interval = state.intensity >= 7.0F ? 3 : 4;
        // Drip timing follows the countdown rather than game time, and the anchor gets a small
        // random spread from the level's random source.
        if (state.remainingTicks % interval == 0 && player.m_9236_() instanceof ServerLevel serverLevel) {
            Vec3 anchor = bleedAnchor(player, state.part)
                    .m_82520_((serverLevel.f_46441_.m_188500_() - 0.5D) * 0.10D,
                            serverLevel.f_46441_.m_188500_() * 0.06D,
                            (serverLevel.f_46441_.m_188500_() - 0.5D) * 0.10D);
            BloodEffects.spawnBleedingDrip(serverLevel, anchor, state.intensity);
        }
    }

    private static void tickVoxelRecovery(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        // The 0.001 tolerance lets values just below m_21233_ still count toward the counter, and
        // any larger gap resets it.
        if (player.m_21223_() < player.m_21233_() - 0.001F) {
            FULL_HEALTH_TICKS.remove(playerId);
            return;
        }

        int fullHealthTicks = FULL_HEALTH_TICKS.getOrDefault(playerId, 0) + 1;
        FULL_HEALTH_TICKS.put(playerId, fullHealthTicks);
        // Restoring starts on the 400th qualifying tick and then runs only when f_19797_ is a
        // multiple of 4, restoring 2 per call.
        if (fullHealthTicks < FULL_HEALTH_REGEN_DELAY_TICKS || (player.f_19797_ % 4) != 0) {
            return;
        }

        VoxelDamageState state = VoxelDamageManager.serverState(playerId);
        // hasDamage is checked first, and a sync is sent only when restoreGradually returns true.
        if (state.hasDamage() && state.restoreGradually(2)) {
            VoxelDamageManager.sync(player);
        }
    }

    private static boolean isBulletImpact(DamageSource source, Entity direct) {
        return !source.m_269533_(DamageTypeTags.f_268415_)
                && (TaczCompat.isTaczBullet(direct) || direct instanceof Projectile);
    }

    private static Vec3 bleedAnchor(ServerPlayer player, VoxelBodyPart part) {
        // All local offsets have z = 0, so only the x offset is turned by the rotation below and
        // the height is passed through unchanged.
        Vec3 localOffset = switch (part) {
            case HEAD -> new Vec3(0.0D, 1.48D, 0.0D);
            case BODY -> new Vec3(0.0D, 1.02D, 0.0D);
            case RIGHT_ARM -> new Vec3(-0.34D, 1.05D, 0.0D);
            case LEFT_ARM -> new Vec3(0.34D, 1.05D, 0.0D);
            case RIGHT_LEG -> new Vec3(-0.16D, 0.58D, 0.0D);
            case LEFT_LEG -> new Vec3(0.16D, 0.58D, 0.0D);
        };

        // Rotate the local offset by the body yaw
        float yawRadians = -player.f_20883_ * ((float) Math.PI / 180.0F);
        double sin = Math.sin(yawRadians);
        double cos = Math.cos(yawRadians);
        // At f_20883_ = 90 the angle is −π/2, with cos 0 and sin −1, so LEFT_ARM's (0.34, 1.05, 0)
        // becomes x = 0 and z = −0.34.
        double x = localOffset.f_82479_ * cos - localOffset.f_82481_ * sin;
        double z = localOffset.f_82479_ * sin + localOffset.f_82481_ * cos;
        return player.m_20182_().m_82520_(x, localOffset.f_82480_, z);
    }

    /**
     * Mutable per-player bleed data that refreshBleeding overwrites and tickBleeding counts down.
     */
    private static final class BleedingState {
        private int remainingTicks;
        private VoxelBodyPart part = VoxelBodyPart.BODY;
        private float intensity = 1.0F;
    }
}
