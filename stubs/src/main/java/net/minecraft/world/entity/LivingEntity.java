// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.entity;

import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * An entity with health (synched to clients), hands, arm swing and walk animation, and the damage pipeline:
 * hurt → LivingHurtEvent → health → death → LivingDeathEvent.
 */
public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.FLOAT);
    private static final int DEATH_DURATION = 20;

    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public boolean f_20911_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20919_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    private final float maxHealth = 20.0F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        setHealth(m_21233_());
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_HEALTH, 1.0F);
    }

    // --- health and damage ---

    public float m_21223_() {
        return this.f_19804_.m_135370_(DATA_HEALTH);
    }

    public void setHealth(float health) {
        this.f_19804_.m_135381_(DATA_HEALTH, Math.max(0.0F, Math.min(health, m_21233_())));
    }

    public void heal(float amount) {
        if (m_21223_() > 0.0F) {
            setHealth(m_21223_() + amount);
        }
    }

    public float m_21233_() {
        return this.maxHealth;
    }

    public boolean m_21224_() {
        return m_21223_() <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0.0F;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    /**
     * Server side: amount <= 0 or already dead → false; LivingHurtEvent (cancelled → false); the amount the
     * handlers leave comes off the health; at 0 health the entity dies (LivingDeathEvent).
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().m_5776_() || m_213877_() || m_21224_() || amount <= 0.0F) {
            return false;
        }
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        float applied = event.getAmount();
        if (applied > 0.0F) {
            setHealth(m_21223_() - applied);
        }
        if (m_21224_()) {
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this));
        }
        return true;
    }

    @Override
    public void kill() {
        m_6469_(DamageSource.genericKill(), Float.MAX_VALUE);
    }

    // --- hands and items ---

    // The stand-in's entities hold no items, so they never use or swing one.

    public ItemStack m_21205_() {
        return ItemStack.f_41583_;
    }

    public ItemStack m_21206_() {
        return ItemStack.f_41583_;
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return ItemStack.f_41583_;
    }

    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    public boolean m_6117_() {
        return false;
    }

    public InteractionHand m_7655_() {
        return InteractionHand.MAIN_HAND;
    }

    public ItemStack m_21211_() {
        return ItemStack.f_41583_;
    }

    public int m_21212_() {
        return 0;
    }

    public int m_21252_() {
        return 0;
    }

    public float m_21324_(float partialTick) {
        return 0.0F;
    }

    // --- poses and rotations ---

    /** No elytra, riptide, beds or swimming in this world: these stay at their idle values. */
    public boolean m_21255_() {
        return false;
    }

    public int m_21256_() {
        return 0;
    }

    public boolean m_21209_() {
        return false;
    }

    public Direction m_21259_() {
        return null;
    }

    public float m_20998_(float partialTick) {
        return 0.0F;
    }

    public boolean m_6162_() {
        return false;
    }

    public float m_6080_() {
        return this.f_20885_;
    }

    @Override
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        super.moveTo(x, y, z, yRot, xRot);
        this.f_20885_ = getYRot();
        this.f_20886_ = this.f_20885_;
        this.f_20883_ = getYRot();
        this.f_20884_ = this.f_20883_;
    }

    // --- ticking ---

    /**
     * Base tick, then: head and body follow the yaw, the walk animation follows the horizontal distance moved
     * since the last tick, and a dead entity counts its death time
     * (non-players are removed after 20 ticks; players stay until respawn).
     */
    @Override
    public void m_8119_() {
        double movedX = m_20185_() - this.f_19790_;
        double movedZ = m_20189_() - this.f_19792_;
        super.m_8119_();

        this.f_20884_ = this.f_20883_;
        this.f_20886_ = this.f_20885_;
        this.f_20885_ = getYRot();
        this.f_20883_ = getYRot();

        float moved = (float) Math.sqrt(movedX * movedX + movedZ * movedZ);
        this.f_267362_.update(Math.min(moved * 4.0F, 1.0F), 0.4F);

        if (m_21224_()) {
            this.f_20919_++;
            if (this.f_20919_ >= DEATH_DURATION && !(this instanceof Player) && !m_9236_().m_5776_()) {
                m_142687_(RemovalReason.KILLED);
            }
        } else {
            this.f_20919_ = 0;
        }
    }
}
