// Stand-in for TACZ, written from this mod's calls.
package com.tacz.guns.entity;

import com.tacz.guns.util.EntityUtil;
import com.tacz.guns.util.TacHitResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A gun's bullet: flies straight along its velocity each tick; on the server it asks {@link EntityUtil} for the
 * entities on its path between the old and the new position, hurts what it hits (direct entity: the bullet, causing
 * entity: the shooter) and is discarded. Blocks stop it.
 */
public class EntityKineticBullet extends Projectile {
    public static final ResourceLocation ID = new ResourceLocation("tacz", "bullet");
    public static final EntityType<EntityKineticBullet> TYPE =
            EntityType.Builder.<EntityKineticBullet>m_20704_(EntityKineticBullet::new, MobCategory.MISC)
                    .m_20699_(0.0625F, 0.0625F)
                    .m_20702_(5)
                    .m_20712_(ID.toString());
    private static final int MAX_LIFE_TICKS = 200;

    static {
        DamageType.register(ID.toString());
    }

    private float damage = 5.0F;
    private float headShotMultiplier = 2.0F;
    private int pierce = 1;
    private final Set<Integer> hitEntities = new HashSet<>();

    public EntityKineticBullet(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** Internal: registers the entity type "tacz:bullet" (what TACZ's own registry does). */
    public static void registerType() {
        ForgeRegistries.ENTITY_TYPES.registerInternal(ID, TYPE);
    }

    /**
     * Internal (what a gun does when it fires): a bullet leaves the shooter's eyes toward {@code target} at
     * {@code speed} blocks per tick and is added to the shooter's level.
     */
    public static EntityKineticBullet fire(LivingEntity shooter, Vec3 target, float speed, float damage, int pierce) {
        EntityKineticBullet bullet = new EntityKineticBullet(TYPE, shooter.m_9236_());
        bullet.setOwner(shooter);
        bullet.damage = damage;
        bullet.pierce = Math.max(1, pierce);
        Vec3 eyes = shooter.m_146892_();
        Vec3 direction = target.m_82546_(eyes).m_82541_();
        bullet.m_146884_(eyes);
        bullet.f_19790_ = eyes.f_82479_;
        bullet.f_19791_ = eyes.f_82480_;
        bullet.f_19792_ = eyes.f_82481_;
        bullet.shoot(direction.f_82479_, direction.f_82480_, direction.f_82481_, speed);
        shooter.m_9236_().m_7967_(bullet);
        return bullet;
    }

    public static EntityKineticBullet fire(LivingEntity shooter, Vec3 target, float speed, float damage) {
        return fire(shooter, target, speed, damage, 1);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 start = this.m_20182_();
        Vec3 end = start.m_82549_(this.m_20184_());
        if (!this.m_9236_().m_5776_()) {
            BlockHitResult blockHit = this.m_9236_().m_45547_(
                    new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            boolean blocked = blockHit.m_6662_() != HitResult.Type.MISS;
            Vec3 pathEnd = blocked ? blockHit.m_82450_() : end;
            if (hitOnPath(start, pathEnd) || blocked) {
                this.m_146870_();
                return;
            }
        }
        this.m_146884_(end);
        if (this.f_19797_ > MAX_LIFE_TICKS) {
            this.m_146870_();
        }
    }

    // Hits what is on the path; true when the bullet is spent.
    private boolean hitOnPath(Vec3 start, Vec3 end) {
        if (pierce <= 1) {
            EntityResult result = EntityUtil.findEntityOnPath(this, start, end);
            if (result == null) {
                return false;
            }
            onHitEntity(new TacHitResult(result), start, end);
            return true;
        }
        List<EntityResult> results = new ArrayList<>(EntityUtil.findEntitiesOnPath(this, start, end));
        results.sort(Comparator.comparingDouble(r -> r.getHitPos().m_82557_(start)));
        for (EntityResult result : results) {
            if (!hitEntities.add(result.getEntity().m_19879_())) {
                continue;
            }
            onHitEntity(new TacHitResult(result), start, end);
            if (hitEntities.size() >= pierce) {
                return true;
            }
        }
        return false;
    }

    /** Hurts the entity hit (head shots multiplied). */
    protected void onHitEntity(TacHitResult result, Vec3 startVec, Vec3 endVec) {
        if (this.m_9236_().m_5776_()) {
            return;
        }
        Entity entity = result.m_82443_();
        float amount = result.isHeadshot() ? damage * headShotMultiplier : damage;
        DamageSource source = DamageSource.ofType(ID.toString(), this, this.m_19749_(), null);
        entity.m_6469_(source, amount);
    }

    /** An entity on a bullet's path: where it is hit and whether that is a head shot. */
    public static class EntityResult {
        private final Entity entity;
        private final Vec3 hitVec;
        private final boolean headshot;

        public EntityResult(Entity entity, Vec3 hitVec, boolean headshot) {
            this.entity = entity;
            this.hitVec = hitVec;
            this.headshot = headshot;
        }

        public Entity getEntity() {
            return entity;
        }

        public Vec3 getHitPos() {
            return hitVec;
        }

        public boolean isHeadshot() {
            return headshot;
        }
    }
}
