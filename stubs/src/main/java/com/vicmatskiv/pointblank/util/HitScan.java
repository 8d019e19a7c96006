// Stand-in for Point Blank, written from this mod's calls.
package com.vicmatskiv.pointblank.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A gun's instant shot along a ray: plain picking against entity bounding boxes and the level's blocks. */
public final class HitScan {
    private static final float HEAD_SHOT_MULTIPLIER = 2.0F;

    private HitScan() {
    }

    /** The nearest block or entity along the ray; blocks the predicates accept are broken / passed through. */
    public static HitResult getNearestObjectInCrosshair(LivingEntity shooter, Vec3 startVec, Vec3 directionVec,
            double distance, Predicate<Block> destroyBlockPredicate, Predicate<Block> passThroughBlockPredicate,
            List<BlockPos> ignoredBlocks) {
        Level level = shooter.m_9236_();
        Vec3 endVec = startVec.m_82549_(directionVec.m_82490_(distance));

        EntityHitResult entityHit = null;
        double entityDistance = Double.MAX_VALUE;
        AABB searchBox = shooter.m_20191_().m_82369_(endVec.m_82546_(startVec)).m_82400_(1.0D);
        for (Entity entity : level.m_45933_(shooter, searchBox)) {
            if (!isTarget(shooter, entity)) {
                continue;
            }
            Vec3 hitPos = entity.m_20191_().m_82371_(startVec, endVec).orElse(null);
            if (hitPos != null && startVec.m_82554_(hitPos) < entityDistance) {
                entityDistance = startVec.m_82554_(hitPos);
                entityHit = new EntityHitResult(entity, hitPos);
            }
        }

        BlockHitResult blockHit = clip(level, shooter, startVec, endVec);
        while (blockHit.m_6662_() != HitResult.Type.MISS) {
            BlockPos pos = blockHit.m_82425_();
            Block block = level.m_8055_(pos).m_60734_();
            boolean passThrough = passThroughBlockPredicate.test(block);
            if (!destroyBlockPredicate.test(block) && !passThrough) {
                break;
            }
            if (passThrough) {
                ignoredBlocks.add(pos);
            }
            // Step just past the block's face so the next clip starts beyond it.
            Vec3 next = blockHit.m_82450_().m_82549_(directionVec.m_82541_().m_82490_(1.0E-3));
            if (next.m_82554_(startVec) >= distance) {
                blockHit = BlockHitResult.m_82426_(endVec, blockHit.getDirection(), BlockPos.m_274446_(endVec));
                break;
            }
            blockHit = clip(level, shooter, next, endVec);
        }

        if (blockHit.m_6662_() != HitResult.Type.MISS && startVec.m_82554_(blockHit.m_82450_()) <= entityDistance) {
            return blockHit;
        }
        return entityHit != null ? entityHit : blockHit;
    }

    /** The server's check of a client-reported hit: the ray must still cross the target's box. */
    public static HitResult ensureEntityInCrosshair(LivingEntity shooter, Entity target, Vec3 startVec, Vec3 directionVec,
            double distance) {
        if (!isTarget(shooter, target)) {
            return null;
        }
        Vec3 endVec = startVec.m_82549_(directionVec.m_82490_(distance));
        Vec3 hitPos = target.m_20191_().m_82371_(startVec, endVec).orElse(null);
        return hitPos != null ? new EntityHitResult(target, hitPos) : null;
    }

    /** A hit at or above a quarter block under the eyes. */
    public static boolean isHeadshot(LivingEntity entity, Vec3 hitPos) {
        return hitPos.f_82480_ >= entity.m_146892_().f_82480_ - 0.25D;
    }

    /**
     * Internal (what a Point Blank gun does when it fires): picks along the shooter's look from its eyes, checks an
     * entity hit as the server does, then hurts it (head shots multiplied) with the shooter's attack.
     * Returns what was hit (a miss when the check fails).
     */
    public static HitResult fireFrom(Player shooter, double distance, float damage) {
        Vec3 start = shooter.m_146892_();
        Vec3 direction = shooter.m_20154_();
        HitResult hit = getNearestObjectInCrosshair(shooter, start, direction, distance, block -> false, block -> false,
                new ArrayList<>());
        if (!(hit instanceof EntityHitResult entityHit)) {
            return hit;
        }
        HitResult checked = ensureEntityInCrosshair(shooter, entityHit.m_82443_(), start, direction, distance);
        if (!(checked instanceof EntityHitResult confirmed)) {
            Vec3 end = start.m_82549_(direction.m_82490_(distance));
            return BlockHitResult.m_82426_(end, Direction.m_122366_(direction.f_82479_, direction.f_82480_, direction.f_82481_),
                    BlockPos.m_274446_(end));
        }
        Entity target = confirmed.m_82443_();
        boolean headshot = target instanceof LivingEntity living && isHeadshot(living, confirmed.m_82450_());
        target.m_6469_(DamageSource.playerAttack(shooter), headshot ? damage * HEAD_SHOT_MULTIPLIER : damage);
        return confirmed;
    }

    private static boolean isTarget(Entity shooter, Entity target) {
        return target != null && target != shooter && target.m_6084_() && target.m_6087_() && !target.m_5833_();
    }

    private static BlockHitResult clip(Level level, Entity shooter, Vec3 startVec, Vec3 endVec) {
        return level.m_45547_(new ClipContext(startVec, endVec, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
    }
}
