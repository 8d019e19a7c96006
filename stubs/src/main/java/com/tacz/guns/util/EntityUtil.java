// Stand-in for TACZ, written from this mod's calls.
package com.tacz.guns.util;

import com.tacz.guns.entity.EntityKineticBullet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** What a bullet hits between two points: plain picking against each entity's (fixed) bounding box. */
public final class EntityUtil {
    private EntityUtil() {
    }

    /** The nearest entity hit on the path, or null. */
    public static EntityKineticBullet.EntityResult findEntityOnPath(Projectile bulletEntity, Vec3 startVec, Vec3 endVec) {
        EntityKineticBullet.EntityResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (EntityKineticBullet.EntityResult result : hitsOnPath(bulletEntity, startVec, endVec)) {
            double distance = result.getHitPos().m_82557_(startVec);
            if (distance < bestDistance) {
                best = result;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Every entity hit on the path (for piercing bullets). */
    public static List<EntityKineticBullet.EntityResult> findEntitiesOnPath(Projectile bulletEntity, Vec3 startVec, Vec3 endVec) {
        return hitsOnPath(bulletEntity, startVec, endVec);
    }

    private static List<EntityKineticBullet.EntityResult> hitsOnPath(Projectile bulletEntity, Vec3 startVec, Vec3 endVec) {
        List<EntityKineticBullet.EntityResult> results = new ArrayList<>();
        Entity owner = bulletEntity.m_19749_();
        AABB searchBox = new AABB(startVec, endVec).m_82400_(1.0D);
        for (Entity entity : bulletEntity.m_9236_().m_6249_(bulletEntity, searchBox, EntityUtil::isTarget)) {
            if (owner != null && (entity.equals(owner) || entity.equals(owner.m_20202_()))) {
                continue;
            }
            EntityKineticBullet.EntityResult result = getHitResult(bulletEntity, entity, startVec, endVec);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }

    /** Where the path enters this entity's box, or null. Head shot: the hit is in the box's top quarter. */
    public static EntityKineticBullet.EntityResult getHitResult(Projectile bulletEntity, Entity entity, Vec3 startVec, Vec3 endVec) {
        AABB box = HitboxHelper.getFixedBoundingBox(entity, bulletEntity.m_19749_());
        Vec3 hitPos = box.m_82390_(startVec) ? startVec : box.m_82371_(startVec, endVec).orElse(null);
        if (hitPos == null) {
            return null;
        }
        boolean headshot = hitPos.f_82480_ >= box.f_82292_ - box.m_82376_() * 0.25D;
        return new EntityKineticBullet.EntityResult(entity, hitPos, headshot);
    }

    private static boolean isTarget(Entity entity) {
        return entity.m_6084_() && entity.m_6087_() && !entity.m_5833_();
    }
}
