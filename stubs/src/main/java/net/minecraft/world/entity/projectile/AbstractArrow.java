// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An arrow in flight: each tick its path (position → position + velocity) is clipped against blocks and against
 * the boxes of hittable entities; the first entity hit is hurt by an arrow damage source (arrow direct, shooter
 * causing) for speed * base damage and the arrow is discarded (or bounces back when the hurt was refused);
 * a block hit sticks it in the ground. Otherwise it moves on, slowing by 1% and falling by 0.05 per tick.
 */
public abstract class AbstractArrow extends Projectile {
    private static final double GRAVITY = 0.05D;
    private static final double DRAG = 0.99D;
    private static final int GROUND_LIFETIME = 1200;

    private double baseDamage = 2.0D;
    private boolean inGround;
    private int inGroundTime;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.inGround) {
            if (!m_9236_().m_5776_() && ++this.inGroundTime >= GROUND_LIFETIME) {
                m_146870_();
            }
            return;
        }

        Vec3 motion = m_20184_();
        Vec3 start = m_20182_();
        Vec3 end = start.m_82549_(motion);

        BlockHitResult blockHit = m_9236_().m_45547_(
                new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            end = blockHit.m_82450_();
        }
        // Entity hits are the server's; both sides stop at blocks.
        Entity target = m_9236_().m_5776_() ? null : findHitEntity(start, end);
        if (target != null) {
            onHitEntity(target, motion);
            if (m_213877_()) {
                return;
            }
            motion = m_20184_();
            end = m_20182_().m_82549_(motion);
        } else if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
            onHitBlock(blockHit);
            return;
        }

        m_146884_(end);
        faceMotion(motion);
        motion = motion.m_82490_(DRAG);
        if (!isNoGravity()) {
            motion = motion.m_82520_(0.0D, -GRAVITY, 0.0D);
        }
        m_20256_(motion);
    }

    /** The hittable entity whose box (grown by 0.3) the path start → end enters first. */
    protected Entity findHitEntity(Vec3 start, Vec3 end) {
        AABB searchBox = m_20191_().m_82369_(end.m_82546_(start))
                .m_82400_(1.0D);
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity candidate : m_9236_().m_6249_(this, searchBox, this::canHitEntity)) {
            AABB box = candidate.m_20191_().m_82400_(0.3D);
            Optional<Vec3> hit = box.m_82371_(start, end);
            Vec3 hitPos = box.m_82390_(start) ? start : hit.orElse(null);
            if (hitPos == null) {
                continue;
            }
            double distance = start.m_82557_(hitPos);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    protected void onHitEntity(Entity target, Vec3 motion) {
        int damage = (int) Math.ceil(Math.max(0.0D, Math.min(motion.m_82553_() * this.baseDamage, Integer.MAX_VALUE)));
        Entity owner = m_19749_();
        DamageSource source = DamageSource.arrow(this, owner != null ? owner : this);
        if (target.m_6469_(source, damage)) {
            m_146870_();
        } else {
            m_20256_(motion.m_82490_(-0.1D));
            setYRot(getYRot() + 180.0F);
            this.yRotO += 180.0F;
        }
    }

    protected void onHitBlock(BlockHitResult hit) {
        Vec3 location = hit.m_82450_();
        Vec3 back = m_20184_().m_82541_().m_82490_(0.05D);
        m_146884_(location.m_82546_(back));
        m_20256_(Vec3.f_82478_);
        this.inGround = true;
        this.inGroundTime = 0;
    }
}
