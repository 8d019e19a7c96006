// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * A player: 0.6 x 1.8 (the player type's size), eyes at 1.62, a game profile, shown model parts, natural
 * regeneration, and PlayerTickEvent START/END around each tick.
 */
public abstract class Player extends LivingEntity {
    private static final int REGEN_INTERVAL_TICKS = 80;

    private final GameProfile gameProfile;
    private final int modelCustomisation = 0x7F;
    private int regenTimer;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public GameProfile m_36316_() {
        return this.gameProfile;
    }

    @Override
    public String getScoreboardName() {
        return this.gameProfile.getName();
    }

    public boolean m_36170_(PlayerModelPart part) {
        return (this.modelCustomisation & part.m_36445_()) == part.m_36445_();
    }

    @Override
    public float m_20236_(Pose pose) {
        return 1.62F;
    }

    /** PlayerTickEvent START, the living tick with natural regeneration (server side), PlayerTickEvent END. */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        if (!m_9236_().m_5776_()) {
            tickRegeneration();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /** +1 health every 80 ticks spent alive below max health. */
    private void tickRegeneration() {
        if (!m_6084_() || m_21223_() >= m_21233_()) {
            this.regenTimer = 0;
            return;
        }
        if (++this.regenTimer >= REGEN_INTERVAL_TICKS) {
            this.regenTimer = 0;
            heal(1.0F);
        }
    }
}
