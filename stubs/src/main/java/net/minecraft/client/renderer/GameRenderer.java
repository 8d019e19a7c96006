// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.renderer;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /**
     * pick: what the crosshair points at. From the camera entity's eyes along its view: blocks within the pick range
     * (the game mode's), then the nearest pickable entity whose box (grown by its pick radius) the ray clips before
     * that. Sets Minecraft's hitResult and crosshairPickEntity. One return at the end (the mod injects at TAIL).
     */
    public void m_109087_(float partialTick) {
        Entity camera = minecraft.m_91288_();
        ClientLevel level = minecraft.f_91073_;
        if (camera != null && level != null && minecraft.f_91072_ != null) {
            minecraft.f_91076_ = null;
            double reach = minecraft.f_91072_.m_105286_();
            Vec3 eyes = camera.m_20299_(partialTick);
            Vec3 blockEnd = eyes.m_82549_(camera.m_20252_(partialTick).m_82490_(reach));
            // Clips against collision shapes, unlike Minecraft's Entity.pick, which clips against
            // outline shapes, so blocks with an outline but no collision, such as tall grass, are
            // hit there but not here.
            HitResult hit = level.m_45547_(new ClipContext(eyes, blockEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
            minecraft.f_91077_ = hit;

            double entityReach = reach;
            boolean survivalLimit = false;
            if (minecraft.f_91072_.m_105291_()) {
                entityReach = 6.0D;
            } else if (reach > 3.0D) {
                survivalLimit = true;
            }
            double limitSqr = hit != null ? eyes.m_82557_(hit.m_82450_()) : entityReach * entityReach;

            Vec3 view = camera.m_20252_(1.0F);
            Vec3 entityEnd = eyes.m_82549_(view.m_82490_(entityReach));
            AABB search = camera.m_20191_().m_82369_(view.m_82490_(entityReach)).m_82400_(1.0D);
            EntityHitResult entityHit = nearestEntity(level, camera, eyes, entityEnd, search, limitSqr);
            if (entityHit != null) {
                Vec3 at = entityHit.m_82450_();
                double distanceSqr = eyes.m_82557_(at);
                if (survivalLimit && distanceSqr > 9.0D) {
                    minecraft.f_91077_ = BlockHitResult.m_82426_(at, Direction.m_122366_(view.f_82479_, view.f_82480_, view.f_82481_), BlockPos.m_274446_(at));
                } else if (distanceSqr < limitSqr || minecraft.f_91077_ == null) {
                    minecraft.f_91077_ = entityHit;
                    Entity target = entityHit.m_82443_();
                    if (target instanceof LivingEntity || target instanceof ItemFrame) {
                        minecraft.f_91076_ = target;
                    }
                }
            }
        }
    }

    private static EntityHitResult nearestEntity(ClientLevel level, Entity camera, Vec3 from, Vec3 to, AABB search, double limitSqr) {
        double best = limitSqr;
        Entity bestEntity = null;
        Vec3 bestAt = null;
        List<Entity> candidates = level.m_6249_(camera, search, e -> !e.m_5833_() && e.m_6087_());
        for (Entity candidate : candidates) {
            AABB box = candidate.m_20191_().m_82400_(candidate.m_6143_());
            if (box.m_82390_(from)) {
                if (best >= 0.0D) {
                    bestEntity = candidate;
                    bestAt = box.m_82371_(from, to).orElse(from);
                    best = 0.0D;
                }
                continue;
            }
            var clip = box.m_82371_(from, to);
            if (clip.isPresent()) {
                double distanceSqr = from.m_82557_(clip.get());
                // There is no special case for a candidate that shares the camera entity's root
                // vehicle, which Minecraft's ProjectileUtil.getEntityHitResult has.
                if (distanceSqr < best) {
                    bestEntity = candidate;
                    bestAt = clip.get();
                    best = distanceSqr;
                }
            }
        }
        return bestEntity == null ? null : new EntityHitResult(bestEntity, bestAt);
    }
}
