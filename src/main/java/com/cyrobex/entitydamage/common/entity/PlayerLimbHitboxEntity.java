/*
 * Keeps an invisible box on one body part of a server player and forwards bullet hits on it to the
 * damage code. bind or a loaded tag sets the owner UUID and part. Each m_8119_ call on the server
 * looks the owner up again by UUID and moves the box onto the part, or removes the entity via
 * m_146870_ once the owner is gone. handleProjectileHit turns a hit into a pending hit for the
 * owner, then has TaczCompat send the projectile on to the owner.
 */
package com.cyrobex.entitydamage.common.entity;

import com.cyrobex.entitydamage.common.DamageImpactProfiles;
import com.cyrobex.entitydamage.common.TaczCompat;
import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelDamageManager;
import com.cyrobex.entitydamage.common.VoxelHitResolver;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class PlayerLimbHitboxEntity extends Entity {
    /**
     * Null until bind, refreshFromOwner or m_7378_ sets it; while null, getOwnerPlayer returns
     * null.
     */
    private UUID ownerId;
    /**
     * The default means m_7380_ always has a name to write, even before bind.
     */
    private VoxelBodyPart part = VoxelBodyPart.RIGHT_ARM;

    public PlayerLimbHitboxEntity(EntityType<? extends PlayerLimbHitboxEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    public void bind(ServerPlayer owner, VoxelBodyPart part) {
        this.ownerId = owner.m_20148_();
        // The part is set before refreshFromOwner so that the bounds are computed for the new
        // part.
        this.part = part;
        refreshFromOwner(owner);
    }

    public void refreshFromOwner(ServerPlayer owner) {
        // An owner that is already set is never replaced by the player passed here.
        if (this.ownerId == null) {
            this.ownerId = owner.m_20148_();
        }

        // The resolver's world box for the part, passed through m_82400_(0.01), gives both the
        // position (its center) and the box set by m_20011_.
        AABB bounds = VoxelHitResolver.worldBounds(owner, this.part).m_82400_(0.01);
        Vec3 center = bounds.m_82399_();
        this.m_146884_(center);
        this.f_19790_ = center.f_82479_;
        this.f_19791_ = center.f_82480_;
        this.f_19792_ = center.f_82481_;
        this.m_20011_(bounds);
        this.m_6842_(true);
        this.m_20242_(true);
    }

    public boolean matches(ServerPlayer owner, VoxelBodyPart part) {
        // Returns false while ownerId is null, since equals(null) is false.
        return owner.m_20148_().equals(this.ownerId) && this.part == part;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            return;
        }

        ServerPlayer owner = getOwnerPlayer();
        // Removes itself when the owner can't be found, when m_6084_ is false or when m_213877_ is
        // true.
        if (owner == null || !owner.m_6084_() || owner.m_213877_()) {
            this.m_146870_();
            return;
        }

        refreshFromOwner(owner);
    }

    protected void handleProjectileHit(Entity projectile, EntityHitResult result, DamageSource source, float amount) {
        // Only projectiles that TaczCompat.isTaczBullet accepts are handled; any other hit does
        // nothing here.
        if (this.m_9236_().m_5776_() || !TaczCompat.isTaczBullet(projectile)) {
            return;
        }

        ServerPlayer owner = getOwnerPlayer();
        if (owner == null || !owner.m_6084_()) {
            return;
        }

        // The resolver maps the hit location from the result onto the owner's model for this box's
        // part.
        VoxelHitResolver.ResolvedHit hit = VoxelHitResolver.resolve(owner, this.part, result.m_82450_());
        // The pending hit is keyed by the owner's and the projectile's UUIDs, stamped with
        // m_46467_ of the owner's level, and flagged when the projectile counts as direct
        // explosive.
        VoxelDamageManager.storePendingHit(
                owner.m_20148_(),
                projectile.m_20148_(),
                hit,
                owner.m_284548_().m_46467_(),
                DamageImpactProfiles.isDirectExplosiveProjectile(projectile)
        );
        // The last argument is true only when the resolved part is HEAD, which can differ from
        // this box's own part.
        TaczCompat.rerouteProjectileHit(projectile, owner, hit.worldHitPos(), hit.part() == VoxelBodyPart.HEAD);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Each key is read only if present, so a tag without it keeps the current value.
        if (tag.m_128403_("Owner")) {
            this.ownerId = tag.m_128342_("Owner");
        }
        if (tag.m_128441_("Part")) {
            // valueOf throws IllegalArgumentException for a name that is not a VoxelBodyPart
            // constant.
            this.part = VoxelBodyPart.valueOf(tag.m_128461_("Part"));
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.ownerId != null) {
            tag.m_128362_("Owner", this.ownerId);
        }
        tag.m_128359_("Part", this.part.name());
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_271807_() {
        return true;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private ServerPlayer getOwnerPlayer() {
        // Outside a ServerLevel there is no lookup, and the result is null.
        if (this.ownerId != null && this.m_9236_() instanceof ServerLevel serverLevel) {
            return (ServerPlayer) serverLevel.m_46003_(this.ownerId);
        }
        return null;
    }
}
