// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** The plain arrow. */
public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /** An arrow leaving the shooter's eyes (0.1 below), owned by the shooter. */
    public Arrow(Level level, LivingEntity shooter) {
        this(EntityType.ARROW, level);
        setPos(shooter.m_20185_(), shooter.m_146892_().f_82480_ - 0.1D, shooter.m_20189_());
        this.f_19790_ = m_20185_();
        this.f_19791_ = m_20186_();
        this.f_19792_ = m_20189_();
        setOwner(shooter);
    }
}
