// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Something shot or thrown, with an owner (the shooter). */
public abstract class Projectile extends Entity {
    private UUID ownerId;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.cachedOwner = owner;
        this.ownerId = owner != null ? owner.m_20148_() : null;
    }

    public Entity m_19749_() {
        if (this.cachedOwner != null && !this.cachedOwner.m_213877_()) {
            return this.cachedOwner;
        }
        if (this.ownerId != null) {
            for (Entity entity : m_9236_().allEntities()) {
                if (this.ownerId.equals(entity.m_20148_())) {
                    this.cachedOwner = entity;
                    return entity;
                }
            }
        }
        return this.cachedOwner;
    }

    /** Sends the projectile along (x, y, z) at the given speed, turning it to face that way. */
    public void shoot(double x, double y, double z, float speed) {
        Vec3 motion = new Vec3(x, y, z).m_82541_().m_82490_(speed);
        m_20256_(motion);
        faceMotion(motion);
        this.yRotO = getYRot();
        this.f_19860_ = m_146909_();
    }

    /** Turns the projectile to face its motion (yaw 0 = +z, positive pitch = down). */
    protected void faceMotion(Vec3 motion) {
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        setYRot((float) Math.toDegrees(Math.atan2(-motion.f_82479_, motion.f_82481_)));
        setXRot((float) -Math.toDegrees(Math.atan2(motion.f_82480_, horizontal)));
    }

    /** Whether this projectile may hit the entity: not its owner, not a spectator, and hittable. */
    protected boolean canHitEntity(Entity target) {
        if (target == this || target.m_5833_() || !target.m_271807_()) {
            return false;
        }
        Entity owner = m_19749_();
        return owner == null || target != owner;
    }
}
