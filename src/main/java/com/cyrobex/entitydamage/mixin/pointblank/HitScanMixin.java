/*
 * Replaces three static methods of the HitScan class named in targets. Each HEAD injection is
 * cancellable and sets a return value, which cancels the original body. The injection hands the
 * same arguments straight to the matching PointBlankCompat method. Crosshair picking, the check
 * that a given target is in the crosshair, and the headshot test therefore all follow
 * PointBlankCompat while this mixin applies. Nothing is stored here, so each call passes through
 * on its own.
 */
package com.cyrobex.entitydamage.mixin.pointblank;

import com.cyrobex.entitydamage.common.PointBlankCompat;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.vicmatskiv.pointblank.util.HitScan", remap = false)
public abstract class HitScanMixin {
    @Inject(
            method = "getNearestObjectInCrosshair",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private static void entityDamage$pickVoxelHitboxes(
            LivingEntity shooter,
            Vec3 startVec,
            Vec3 directionVec,
            double distance,
            Predicate<Block> destroyBlockPredicate,
            Predicate<Block> passThroughBlockPredicate,
            List<BlockPos> ignoredBlocks,
            CallbackInfoReturnable<HitResult> cir) {
        cir.setReturnValue(PointBlankCompat.getNearestObjectInCrosshair(
                shooter,
                startVec,
                directionVec,
                distance,
                destroyBlockPredicate,
                passThroughBlockPredicate,
                ignoredBlocks));
    }

    @Inject(
            method = "ensureEntityInCrosshair",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private static void entityDamage$checkVoxelHitboxes(
            LivingEntity shooter,
            Entity target,
            Vec3 startVec,
            Vec3 directionVec,
            double distance,
            CallbackInfoReturnable<HitResult> cir) {
        cir.setReturnValue(PointBlankCompat.ensureEntityInCrosshair(shooter, target, startVec, directionVec, distance));
    }

    @Inject(
            method = "isHeadshot",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private static void entityDamage$detectVoxelHeadshot(
            LivingEntity entity,
            Vec3 hitPos,
            CallbackInfoReturnable<Boolean> cir) {
        cir.setReturnValue(PointBlankCompat.isHeadshot(entity, hitPos));
    }
}
