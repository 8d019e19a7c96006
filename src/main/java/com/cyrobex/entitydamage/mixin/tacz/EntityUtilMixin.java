/*
 * Hooks three static methods of the TACZ EntityUtil class so that bullets test players, player
 * ragdolls and detached body parts through VoxelHitResolver or RagdollHitResolver. getHitResult is
 * decided at its start for those entity types. The single-target and piercing path searches are
 * adjusted at return to take in players found by the voxel trace. Each hit found is passed to
 * VoxelDamageManager.storePendingHit, keyed by target UUID and bullet UUID with the level's game
 * time. Storing is skipped when the bullet's level reports m_5776_().
 */
package com.cyrobex.entitydamage.mixin.tacz;

import com.cyrobex.entitydamage.common.DamageImpactProfiles;
import com.cyrobex.entitydamage.common.RagdollHitResolver;
import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelDamageManager;
import com.cyrobex.entitydamage.common.VoxelHitResolver;
import com.cyrobex.entitydamage.common.entity.DetachedBodyPartEntity;
import com.cyrobex.entitydamage.common.entity.PlayerRagdollEntity;
import com.tacz.guns.entity.EntityKineticBullet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.util.EntityUtil", remap = false)
public abstract class EntityUtilMixin {
    /**
     * Any setReturnValue call cancels the original method, so a null return here counts as a miss
     * for these three entity types even if the original test would hit. Any other entity falls
     * through to the original code.
     */
    @Inject(
            method = "getHitResult",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private static void entityDamage$useVoxelPlayerHitboxes(
            Projectile bulletEntity,
            Entity entity,
            Vec3 startVec,
            Vec3 endVec,
            CallbackInfoReturnable<EntityKineticBullet.EntityResult> cir) {
        // A player that fails m_6084_() skips this branch and is not handled by the voxel test
        // here.
        if (entity instanceof Player player && player.m_6084_()) {
            VoxelHitResolver.ResolvedHit hit = VoxelHitResolver.resolve(player, bulletEntity, startVec, endVec);
            if (hit == null) {
                cir.setReturnValue(null);
                return;
            }
            entityDamage$storePendingHit(player, bulletEntity, hit);
            // The boolean argument is true only when the resolved part is VoxelBodyPart.HEAD; a
            // hit on any other part passes false.
            cir.setReturnValue(new EntityKineticBullet.EntityResult(player, hit.worldHitPos(), hit.part() == VoxelBodyPart.HEAD));
            return;
        }

        if (entity instanceof PlayerRagdollEntity ragdollEntity) {
            VoxelHitResolver.ResolvedHit hit = RagdollHitResolver.resolve(ragdollEntity, bulletEntity, startVec, endVec);
            if (hit == null) {
                cir.setReturnValue(null);
                return;
            }
            // Ragdolls use the UUID overload directly, with the game time from their own level.
            entityDamage$storePendingHit(ragdollEntity.m_20148_(), bulletEntity, hit, ragdollEntity.m_9236_().m_46467_());
            cir.setReturnValue(new EntityKineticBullet.EntityResult(ragdollEntity, hit.worldHitPos(), hit.part() == VoxelBodyPart.HEAD));
            return;
        }

        if (entity instanceof DetachedBodyPartEntity detachedBodyPartEntity) {
            VoxelHitResolver.ResolvedHit hit = RagdollHitResolver.resolve(detachedBodyPartEntity, bulletEntity, startVec, endVec);
            if (hit == null) {
                cir.setReturnValue(null);
                return;
            }
            entityDamage$storePendingHit(detachedBodyPartEntity.m_20148_(), bulletEntity, hit, detachedBodyPartEntity.m_9236_().m_46467_());
            cir.setReturnValue(new EntityKineticBullet.EntityResult(detachedBodyPartEntity, hit.worldHitPos(), hit.part() == VoxelBodyPart.HEAD));
        }
    }

    /**
     * Keeps the original result unless a voxel-traced player lies nearer startVec by m_82557_. For
     * example, if the original hit scores 25 and a player hit scores 9, the player result replaces
     * it; on a tie the earlier result stays.
     */
    @Inject(
            method = "findEntityOnPath",
            at = @At("RETURN"),
            cancellable = true,
            remap = false)
    private static void entityDamage$includePlayersOutsideVanillaBox(
            Projectile bulletEntity,
            Vec3 startVec,
            Vec3 endVec,
            CallbackInfoReturnable<EntityKineticBullet.EntityResult> cir) {
        EntityKineticBullet.EntityResult best = cir.getReturnValue();
        // With no original hit, Double.MAX_VALUE lets any player hit win.
        double bestDistance = best != null ? best.getHitPos().m_82557_(startVec) : Double.MAX_VALUE;

        Entity owner = bulletEntity.m_19749_();
        // Every player in the bullet's level is checked, and each successful trace stores a
        // pending hit even when a nearer hit wins later.
        for (Player player : bulletEntity.m_9236_().m_6907_()) {
            if (!entityDamage$canHitSingleTarget(owner, player)) {
                continue;
            }

            EntityKineticBullet.EntityResult result = entityDamage$tracePlayer(player, bulletEntity, startVec, endVec);
            if (result == null) {
                continue;
            }

            double hitDistance = result.getHitPos().m_82557_(startVec);
            if (best == null || hitDistance < bestDistance) {
                best = result;
                bestDistance = hitDistance;
            }
        }

        cir.setReturnValue(best);
    }

    /**
     * Player entries from the original list are dropped and replaced by voxel-traced ones.
     * Non-player entries keep their order, and players are appended after them without sorting.
     */
    @Inject(
            method = "findEntitiesOnPath",
            at = @At("RETURN"),
            cancellable = true,
            remap = false)
    private static void entityDamage$replaceVanillaPlayerCandidates(
            Projectile bulletEntity,
            Vec3 startVec,
            Vec3 endVec,
            CallbackInfoReturnable<List<EntityKineticBullet.EntityResult>> cir) {
        List<EntityKineticBullet.EntityResult> merged = new ArrayList<>();
        for (EntityKineticBullet.EntityResult result : cir.getReturnValue()) {
            if (!(result.getEntity() instanceof Player)) {
                merged.add(result);
            }
        }

        Entity owner = bulletEntity.m_19749_();
        for (Player player : bulletEntity.m_9236_().m_6907_()) {
            if (!entityDamage$canHitPierceTarget(owner, player)) {
                continue;
            }

            EntityKineticBullet.EntityResult result = entityDamage$tracePlayer(player, bulletEntity, startVec, endVec);
            if (result != null) {
                merged.add(result);
            }
        }

        cir.setReturnValue(merged);
    }

    /**
     * Shared by both path searches. It returns null when the player fails the target check or no
     * part is hit; otherwise it stores the hit and builds the same result that getHitResult builds
     * for players.
     */
    @Unique
    private static EntityKineticBullet.EntityResult entityDamage$tracePlayer(Player player, Projectile bulletEntity, Vec3 startVec, Vec3 endVec) {
        if (!entityDamage$isProjectileTarget(player)) {
            return null;
        }

        VoxelHitResolver.ResolvedHit hit = VoxelHitResolver.resolve(player, bulletEntity, startVec, endVec);
        if (hit == null) {
            return null;
        }

        entityDamage$storePendingHit(player, bulletEntity, hit);
        return new EntityKineticBullet.EntityResult(player, hit.worldHitPos(), hit.part() == VoxelBodyPart.HEAD);
    }

    @Unique
    private static void entityDamage$storePendingHit(Player player, Projectile bulletEntity, VoxelHitResolver.ResolvedHit hit) {
        // Checked here as well, so the player's UUID and game time are not read when nothing will
        // be stored.
        if (bulletEntity.m_9236_().m_5776_()) {
            return;
        }

        entityDamage$storePendingHit(player.m_20148_(), bulletEntity, hit, player.m_9236_().m_46467_());
    }

    @Unique
    private static void entityDamage$storePendingHit(UUID targetId, Projectile bulletEntity, VoxelHitResolver.ResolvedHit hit, long gameTime) {
        if (bulletEntity.m_9236_().m_5776_()) {
            return;
        }

        // The last argument tells the manager whether DamageImpactProfiles counts this bullet as a
        // direct explosive projectile.
        VoxelDamageManager.storePendingHit(
                targetId,
                bulletEntity.m_20148_(),
                hit,
                gameTime,
                DamageImpactProfiles.isDirectExplosiveProjectile(bulletEntity));
    }

    /**
     * Excludes the bullet's owner and any player for which m_20365_(owner) is true. With no owner,
     * only the target check applies.
     */
    @Unique
    private static boolean entityDamage$canHitSingleTarget(Entity owner, Player player) {
        if (!entityDamage$isProjectileTarget(player)) {
            return false;
        }
        if (owner != null && player.equals(owner)) {
            return false;
        }
        return owner == null || !player.m_20365_(owner);
    }

    /**
     * Differs from the single-target rule only in its last test: it excludes the player equal to
     * owner.m_20202_() instead of using m_20365_.
     */
    @Unique
    private static boolean entityDamage$canHitPierceTarget(Entity owner, Player player) {
        if (!entityDamage$isProjectileTarget(player)) {
            return false;
        }
        if (owner != null && player.equals(owner)) {
            return false;
        }
        return owner == null || !player.equals(owner.m_20202_());
    }

    @Unique
    private static boolean entityDamage$isProjectileTarget(Player player) {
        // A player must pass m_6084_() and m_6087_() and fail m_5833_() to be traced by either
        // path search.
        return player.m_6084_() && player.m_6087_() && !player.m_5833_();
    }
}
