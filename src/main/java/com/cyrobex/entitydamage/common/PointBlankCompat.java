package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.common.entity.DetachedBodyPartEntity;
import com.cyrobex.entitydamage.common.entity.PlayerRagdollEntity;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

public final class PointBlankCompat {
  private PointBlankCompat() {}

  /**
   * Adds pass-through blocks to ignoredBlocks, so the list must be mutable. Destroyable blocks are
   * checked first, so a block matching both predicates is never added. An entity wins only when it
   * is strictly nearer than the first solid block; on a tie the block is returned.
   */
  public static HitResult getNearestObjectInCrosshair(
      LivingEntity shooter,
      Vec3 startVec,
      Vec3 directionVec,
      double distance,
      Predicate<Block> destroyBlockPredicate,
      Predicate<Block> passThroughBlockPredicate,
      List<BlockPos> ignoredBlocks) {
    Vec3 endVec = startVec.m_82549_(directionVec.m_82490_(distance));
    EntityHitResult bestEntityHit = findNearestEntityHit(shooter, startVec, endVec);
    double bestEntityDistance =
        bestEntityHit != null ? startVec.m_82554_(bestEntityHit.m_82450_()) : Double.MAX_VALUE;
    BlockHitResult blockHit = clipBlocks(shooter.m_9236_(), shooter, startVec, endVec);

    while (blockHit.m_6662_() != HitResult.Type.MISS) {
      BlockPos blockPos = blockHit.m_82425_();
      Block block = shooter.m_9236_().m_8055_(blockPos).m_60734_();
      if (destroyBlockPredicate.test(block)) {
        blockHit = clipPastBlock(shooter, blockHit, endVec);
        continue;
      }
      if (passThroughBlockPredicate.test(block)) {
        ignoredBlocks.add(blockPos);
        blockHit = clipPastBlock(shooter, blockHit, endVec);
        continue;
      }

      double blockDistance = startVec.m_82554_(blockHit.m_82450_());
      if (bestEntityHit != null && bestEntityDistance < blockDistance) {
        return bestEntityHit;
      }
      return blockHit;
    }

    // Reached when the ray leaves every block behind: returns the entity if there is one,
    // otherwise the miss.
    return bestEntityHit != null ? bestEntityHit : blockHit;
  }

  /**
   * Checks one known target against the ray and returns null when it is invalid or missed.
   * Players, ragdolls and body parts resolve against voxels. A pending hit is stored only when a
   * hit is returned, and other entities use their bounding box.
   */
  public static HitResult ensureEntityInCrosshair(
      LivingEntity shooter, Entity target, Vec3 startVec, Vec3 directionVec, double distance) {
    Vec3 endVec = startVec.m_82549_(directionVec.m_82490_(distance));

    if (target instanceof Player player) {
      if (!isValidTarget(shooter, player)) {
        return null;
      }

      VoxelHitResolver.ResolvedHit hit = VoxelHitResolver.resolve(player, startVec, endVec);
      if (hit != null) {
        PreciseHitboxHelper.storePendingHit(player, shooter, hit);
        return new EntityHitResult(player, hit.worldHitPos());
      }
      return null;
    }

    if (target instanceof PlayerRagdollEntity ragdollEntity) {
      if (!isValidTarget(shooter, ragdollEntity)) {
        return null;
      }

      VoxelHitResolver.ResolvedHit hit = RagdollHitResolver.resolve(ragdollEntity, shooter, startVec, endVec);
      if (hit != null) {
        PreciseHitboxHelper.storePendingHit(
            ragdollEntity.m_20148_(), shooter, hit, ragdollEntity.m_9236_().m_46467_());
        return new EntityHitResult(ragdollEntity, hit.worldHitPos());
      }
      return null;
    }

    if (target instanceof DetachedBodyPartEntity detachedBodyPartEntity) {
      if (!isValidTarget(shooter, detachedBodyPartEntity)) {
        return null;
      }

      VoxelHitResolver.ResolvedHit hit =
          RagdollHitResolver.resolve(detachedBodyPartEntity, shooter, startVec, endVec);
      if (hit != null) {
        PreciseHitboxHelper.storePendingHit(
            detachedBodyPartEntity.m_20148_(),
            shooter,
            hit,
            detachedBodyPartEntity.m_9236_().m_46467_());
        return new EntityHitResult(detachedBodyPartEntity, hit.worldHitPos());
      }
      return null;
    }

    if (!isValidTarget(shooter, target)) {
      return null;
    }

    Vec3 hitPos = target.m_20191_().m_82371_(startVec, endVec).orElse(null);
    return hitPos != null ? new EntityHitResult(target, hitPos) : null;
  }

  /**
   * Only players can score a headshot; every other entity returns false.
   */
  public static boolean isHeadshot(LivingEntity entity, Vec3 hitPos) {
    if (entity instanceof Player player) {
      VoxelHitResolver.ResolvedHit hit = VoxelHitResolver.resolve(player, hitPos);
      return hit != null && hit.part() == VoxelBodyPart.HEAD;
    }
    return false;
  }

  /**
   * A nearer candidate replaces the best only on a strictly smaller distance, so on a tie the one
   * found first stays. Entities from the box search come before players. A pending hit is stored
   * each time a ragdoll, part or player becomes the new best.
   */
  private static EntityHitResult findNearestEntityHit(LivingEntity shooter, Vec3 startVec, Vec3 endVec) {
    Level level = shooter.m_9236_();
    AABB searchBox = shooter.m_20191_().m_82369_(endVec.m_82546_(startVec));
    EntityHitResult bestHit = null;
    double bestDistance = Double.MAX_VALUE;

    // Players are resolved separately below against their voxel hitboxes.
    for (Entity entity : level.m_45933_(shooter, searchBox)) {
      if (entity instanceof Player || !isValidTarget(shooter, entity)) {
        continue;
      }

      if (entity instanceof PlayerRagdollEntity ragdollEntity) {
        VoxelHitResolver.ResolvedHit hit =
            RagdollHitResolver.resolve(ragdollEntity, shooter, startVec, endVec);
        if (hit == null) {
          continue;
        }

        double distance = startVec.m_82554_(hit.worldHitPos());
        if (distance < bestDistance) {
          bestDistance = distance;
          PreciseHitboxHelper.storePendingHit(
              ragdollEntity.m_20148_(), shooter, hit, ragdollEntity.m_9236_().m_46467_());
          bestHit = new EntityHitResult(ragdollEntity, hit.worldHitPos());
        }
        continue;
      }

      if (entity instanceof DetachedBodyPartEntity detachedBodyPartEntity) {
        VoxelHitResolver.ResolvedHit hit =
            RagdollHitResolver.resolve(detachedBodyPartEntity, shooter, startVec, endVec);
        if (hit == null) {
          continue;
        }

        double distance = startVec.m_82554_(hit.worldHitPos());
        if (distance < bestDistance) {
          bestDistance = distance;
          PreciseHitboxHelper.storePendingHit(
              detachedBodyPartEntity.m_20148_(),
              shooter,
              hit,
              detachedBodyPartEntity.m_9236_().m_46467_());
          bestHit = new EntityHitResult(detachedBodyPartEntity, hit.worldHitPos());
        }
        continue;
      }

      Vec3 hitPos = entity.m_20191_().m_82371_(startVec, endVec).orElse(null);
      if (hitPos == null) {
        continue;
      }

      double distance = startVec.m_82554_(hitPos);
      if (distance < bestDistance) {
        bestDistance = distance;
        bestHit = new EntityHitResult(entity, hitPos);
      }
    }

    // Players come from the level's full player list, not from the search box, so they are tested
    // even when outside it.
    for (Player player : level.m_6907_()) {
      if (!isValidTarget(shooter, player)) {
        continue;
      }

      VoxelHitResolver.ResolvedHit hit = VoxelHitResolver.resolve(player, startVec, endVec);
      if (hit == null) {
        continue;
      }

      double distance = startVec.m_82554_(hit.worldHitPos());
      if (distance < bestDistance) {
        bestDistance = distance;
        PreciseHitboxHelper.storePendingHit(player, shooter, hit);
        bestHit = new EntityHitResult(player, hit.worldHitPos());
      }
    }

    return bestHit;
  }

  /**
   * The shooter may be null; only then is the last check skipped.
   */
  private static boolean isValidTarget(Entity shooter, Entity target) {
    return target != null
        && target != shooter
        && target.m_6084_()
        && target.m_6087_()
        && !target.m_5833_()
        && (shooter == null || !target.m_20365_(shooter));
  }

  // Clips on from where the ray leaves the hit block (clipping from the hit point meets that block again);
  // a miss when the ray ends inside it.
  private static BlockHitResult clipPastBlock(Entity shooter, BlockHitResult blockHit, Vec3 endVec) {
    // Clipping the block's box from endVec back to the hit point finds the face where the ray
    // leaves the block.
    Vec3 exit = new AABB(blockHit.m_82425_()).m_82371_(endVec, blockHit.m_82450_()).orElse(null);
    Vec3 direction = endVec.m_82546_(blockHit.m_82450_()).m_82541_();
    if (exit == null) {
      return BlockHitResult.m_82426_(
          endVec,
          Direction.m_122366_(direction.f_82479_, direction.f_82480_, direction.f_82481_),
          BlockPos.m_274446_(endVec));
    }
    // Restarts 1.0E-4 past the exit toward endVec so the next clip begins outside the block just
    // left.
    return clipBlocks(shooter.m_9236_(), shooter, exit.m_82549_(direction.m_82490_(1.0E-4D)), endVec);
  }

  private static BlockHitResult clipBlocks(
      Level level, Entity shooter, Vec3 startVec, Vec3 endVec) {
    return level.m_45547_(
        new ClipContext(
            startVec,
            endVec,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            shooter));
  }
}
