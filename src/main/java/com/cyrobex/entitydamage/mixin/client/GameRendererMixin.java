/*
 * Runs after a GameRenderer method that takes a partial tick and traces the camera entity's view
 * against players with PreciseHitboxHelper. A player hit that wins replaces the stored pick in
 * f_91077_, and may also replace f_91076_. All distances here are squared.
 */
package com.cyrobex.entitydamage.mixin.client;

import com.cyrobex.entitydamage.common.PreciseHitboxHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    @Inject(method = "m_109087_", at = @At("TAIL"), remap = false)
    private void entityDamage$pickPrecisePlayers(float partialTick, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity cameraEntity = minecraft.m_91288_();
        // Without these values there is nothing to trace from, so the existing pick stays as it
        // was.
        if (cameraEntity == null || minecraft.f_91073_ == null || minecraft.f_91072_ == null) {
            return;
        }

        double reach = minecraft.f_91072_.m_105286_();
        double maxEntityDistance = reach;
        boolean limitedRange = false;
        // When m_105291_() is true, both the trace length and the entity limit become 6; otherwise
        // a reach above 3 enables the cutoff below, e.g. reach 4.5 sets limitedRange.
        if (minecraft.f_91072_.m_105291_()) {
            reach = 6.0D;
            maxEntityDistance = 6.0D;
        } else if (reach > 3.0D) {
            limitedRange = true;
        }

        Vec3 start = cameraEntity.m_20299_(partialTick);
        Vec3 view = cameraEntity.m_20252_(1.0F);
        Vec3 end = start.m_82549_(view.m_82490_(reach));
        HitResult currentHit = minecraft.f_91077_;
        boolean currentPlayerHit = currentHit instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof Player;
        // With an existing player hit or no hit, the squared bound is the full limit (6 gives 36);
        // any other hit caps it at that hit's squared distance.
        double bestDistance = currentHit == null || currentPlayerHit
                ? maxEntityDistance * maxEntityDistance
                : start.m_82557_(currentHit.m_82450_());

        EntityHitResult precisePlayerHit = PreciseHitboxHelper.findNearestPlayerHit(
                minecraft.f_91073_,
                cameraEntity,
                start,
                end,
                candidate -> !candidate.m_5833_() && candidate.m_6087_(),
                bestDistance);
        if (precisePlayerHit == null) {
            return;
        }

        Vec3 preciseHitPos = precisePlayerHit.m_82450_();
        double preciseDistance = start.m_82557_(preciseHitPos);

        // Outside the survival attack range (squared distance): show a block hit instead of the player
        if (limitedRange && preciseDistance > 9.0D) {
            minecraft.f_91077_ = BlockHitResult.m_82426_(
                    preciseHitPos,
                    Direction.m_122366_(view.f_82479_, view.f_82480_, view.f_82481_),
                    BlockPos.m_274446_(preciseHitPos));
            minecraft.f_91076_ = null;
            return;
        }

        // An existing player hit or an empty pick is replaced outright; otherwise the precise hit
        // must be strictly nearer.
        if (currentPlayerHit || currentHit == null || preciseDistance < bestDistance) {
            var entity = precisePlayerHit.m_82443_();
            minecraft.f_91077_ = precisePlayerHit;
            // For other entity types, f_91076_ keeps its earlier value.
            if (entity instanceof LivingEntity || entity instanceof ItemFrame) {
                minecraft.f_91076_ = entity;
            }
        }
    }
}
