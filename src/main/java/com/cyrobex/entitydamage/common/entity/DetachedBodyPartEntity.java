/*
 * Represents one body part severed from a player ragdoll as a separate entity. It carries that
 * part's pose, its own voxel damage state and a bleeding timer. bindFrom seeds it from the source
 * ragdoll on the server. Spawn data then sends the part, its velocity, pose and damage state to
 * clients, which keep the previous and current pose for interpolation. Each server tick ages the
 * part, counts down its timers, registers it with ServerDetachedPartManager and refits the
 * bounding box to the pose. Incoming damage becomes a voxel hit, blood effects, renewed bleeding
 * and an impulse, and removal clears the damage state on whichever side held it.
 */
package com.cyrobex.entitydamage.common.entity;

import com.cyrobex.entitydamage.common.BloodEffects;
import com.cyrobex.entitydamage.common.DamageEventTracker;
import com.cyrobex.entitydamage.common.DamageImpactProfiles;
import com.cyrobex.entitydamage.common.RagdollHitResolver;
import com.cyrobex.entitydamage.common.ServerDetachedPartManager;
import com.cyrobex.entitydamage.common.TaczCompat;
import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelDamageManager;
import com.cyrobex.entitydamage.common.VoxelDamageState;
import com.cyrobex.entitydamage.common.VoxelHitResolver;
import com.cyrobex.entitydamage.common.VoxelPoseSnapshot;
import com.cyrobex.entitydamage.common.VoxelPoseSnapshotCodec;
import com.cyrobex.entitydamage.network.EntityDamageNetwork;
import com.cyrobex.entitydamage.network.SyncRagdollPosePacket;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

public class DetachedBodyPartEntity extends Entity implements IEntityAdditionalSpawnData, PoseDamageTargetEntity {
    /**
     * Limit on corpseAge in server ticks; at 20 ticks per second, 6000 is five minutes before the
     * part discards itself.
     */
    private static final int LIFETIME_TICKS = 6000;
    /**
     * Every accepted hit resets hitBleedTicks to this many ticks.
     */
    private static final int HIT_BLEED_TRAIL_TICKS = 80;

    /**
     * Stays null until bound or loaded; playerId() then falls back to this entity's own UUID, so
     * spawn data always has an id to write.
     */
    private UUID playerId;
    private byte modelPartsMask;
    private VoxelBodyPart part = VoxelBodyPart.RIGHT_ARM;
    /**
     * Launch velocity kept only for saving and spawn data; bindFrom sets the live motion
     * separately.
     */
    private Vec3 initialVelocity = Vec3.f_82478_;
    private VoxelPoseSnapshot poseSnapshot;
    /**
     * Pose before the newest client update, blended towards poseSnapshot by interpolatedPose. It
     * is set equal to the current pose after binding or spawning, so the first blend is static.
     */
    private VoxelPoseSnapshot previousClientPoseSnapshot;
    /**
     * Counted only on the server and persisted, so a reloaded part keeps its remaining lifetime.
     */
    private int corpseAge;
    private int groundBloodTrailTicks;
    private int hitBleedTicks;
    private float hitBleedIntensity;

    public DetachedBodyPartEntity(EntityType<? extends DetachedBodyPartEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = false;
    }

    /**
     * Copies identity from the ragdoll, keeps only one part of its pose and starts at the
     * ragdoll's position with the launch velocity. The damage state is copied under this entity's
     * UUID, so existing voxel damage on the part carries over. A negative trail length is clamped
     * to 0.
     */
    public void bindFrom(PlayerRagdollEntity source, VoxelBodyPart part, Vec3 launchVelocity, int groundBloodTrailTicks) {
        this.playerId = source.playerId();
        this.modelPartsMask = source.modelPartsMask();
        this.part = part;
        this.initialVelocity = launchVelocity;
        this.groundBloodTrailTicks = Math.max(0, groundBloodTrailTicks);
        this.poseSnapshot = singlePartSnapshot(source.poseSnapshot(), part);
        this.previousClientPoseSnapshot = this.poseSnapshot;
        this.m_146884_(source.m_20182_());
        this.f_19790_ = this.m_20185_();
        this.f_19791_ = this.m_20186_();
        this.f_19792_ = this.m_20189_();
        this.m_20256_(launchVelocity);
        VoxelDamageManager.copyServerState(source.m_20148_(), this.m_20148_());
        this.updateBoundsFromPose();
    }

    public UUID playerId() {
        return this.playerId != null ? this.playerId : this.m_20148_();
    }

    public byte modelPartsMask() {
        return this.modelPartsMask;
    }

    public VoxelBodyPart bodyPart() {
        return this.part;
    }

    public Vec3 initialVelocity() {
        return this.initialVelocity;
    }

    public int groundBloodTrailTicks() {
        return this.groundBloodTrailTicks;
    }

    public int hitBleedTicks() {
        return this.hitBleedTicks;
    }

    public float hitBleedIntensity() {
        return this.hitBleedIntensity;
    }

    @Override
    public UUID damageStateId() {
        return this.m_20148_();
    }

    @Override
    public VoxelPoseSnapshot poseSnapshot() {
        return this.poseSnapshot;
    }

    /**
     * On the server this returns the current pose unblended. On the client it blends from the
     * previous to the current pose by partialTick.
     */
    public VoxelPoseSnapshot interpolatedPose(float partialTick) {
        if (!this.m_9236_().m_5776_()) {
            return this.poseSnapshot;
        }
        return VoxelPoseSnapshot.interpolate(this.previousClientPoseSnapshot, this.poseSnapshot, partialTick);
    }

    @Override
    public Vec3 modelBasePosition() {
        return this.m_20182_();
    }

    @Override
    public boolean isPartVisible(VoxelBodyPart candidate) {
        return candidate == this.part;
    }

    @Override
    public AABB fallbackBounds() {
        return this.m_20191_();
    }

    /**
     * Replaces pose, position and motion together and ignores a null snapshot. Unlike
     * applyClientPose, it does not shift the previous pose, so no blend spans this update.
     */
    public void applyServerPose(VoxelPoseSnapshot snapshot, Vec3 syncPos, Vec3 syncVelocity) {
        if (snapshot == null) {
            return;
        }
        this.poseSnapshot = snapshot;
        this.m_146884_(syncPos);
        this.f_19790_ = syncPos.f_82479_;
        this.f_19791_ = syncPos.f_82480_;
        this.f_19792_ = syncPos.f_82481_;
        this.m_20256_(syncVelocity);
        this.updateBoundsFromPose();
    }

    @Override
    public void applyClientPose(VoxelPoseSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // On the first update there is no current pose yet, so both snapshots take the new one and
        // the blend has zero length.
        this.previousClientPoseSnapshot = this.poseSnapshot != null ? this.poseSnapshot : snapshot;
        this.poseSnapshot = snapshot;
        this.updateBoundsFromPose();
    }

    /**
     * Does nothing on the client or before a pose exists.
     */
    public void syncPoseToTracking() {
        if (!(this.m_9236_() instanceof ServerLevel) || this.poseSnapshot == null) {
            return;
        }
        EntityDamageNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY.with(() -> this),
                new SyncRagdollPosePacket(this.m_19879_(), this.poseSnapshot)
        );
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // The client only refits bounds to the latest pose; ageing, timers and tracking run on the
        // server.
        if (this.m_9236_().m_5776_()) {
            if (this.poseSnapshot != null) {
                this.updateBoundsFromPose();
            }
            return;
        }

        // Age and trail ticks advance before the lifetime check, so on the tick age reaches 6000
        // the part is discarded and not tracked again.
        this.corpseAge++;
        if (this.groundBloodTrailTicks > 0) {
            this.groundBloodTrailTicks--;
        }
        if (this.corpseAge >= LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }

        // Intensity is cleared only when the countdown reaches zero. After a hit, intensity holds
        // for 80 ticks and then drops to 0.
        if (this.hitBleedTicks > 0) {
            this.hitBleedTicks--;
            if (this.hitBleedTicks == 0) {
                this.hitBleedIntensity = 0.0F;
            }
        }

        // Registered on every live server tick; removal untracks it again.
        ServerDetachedPartManager.track(this);
        this.updateBoundsFromPose();
    }

    /**
     * Returns true on the client without changing anything. On the server, a direct attacker
     * consumes the pending hit queued for that attacker; otherwise the latest pending hit for the
     * current game time is consumed. If neither exists the hit is resolved from geometry, and if
     * that also fails the damage is refused with false.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_9236_().m_5776_()) {
            return true;
        }

        Entity direct = source.m_7640_();
        // With no direct entity, the explosive flag comes from the latest pending hit; otherwise
        // it comes from the source and attacker check.
        boolean latestExplosiveProjectile = direct == null
                && VoxelDamageManager.latestPendingHitWasExplosiveProjectile(this.m_20148_(), this.m_9236_().m_46467_());
        boolean directExplosiveProjectile = latestExplosiveProjectile
                || DamageImpactProfiles.isDirectExplosiveProjectile(source, direct);
        VoxelHitResolver.ResolvedHit hit = direct != null
                ? VoxelDamageManager.consumePendingHit(this.m_20148_(), direct.m_20148_())
                : VoxelDamageManager.consumeLatestPendingHit(this.m_20148_(), this.m_9236_().m_46467_());
        if (hit == null) {
            hit = this.resolveFallbackHit(direct, source);
        }
        if (hit == null) {
            return false;
        }

        VoxelDamageState state = VoxelDamageManager.serverState(this.m_20148_());
        // The direct explosive profile is used only when the source also carries the checked
        // damage type tag; any other hit takes the ordinary impact profile built from the source.
        boolean directExplosiveHit = directExplosiveProjectile && source.m_269533_(DamageTypeTags.f_268415_);
        boolean changed = directExplosiveHit
                ? DamageImpactProfiles.applyDirectExplosiveImpact(state, hit, amount)
                : state.applyImpact(
                        hit.part(),
                hit.voxelX(),
                hit.voxelY(),
                hit.voxelZ(),
                hit.stepX(),
                hit.stepY(),
                hit.stepZ(),
                hit.material(),
                DamageImpactProfiles.fromSource(source, direct, amount, true)
        );
        // Damage is recorded even when no voxel changed, but tracking clients are resynced only on
        // a change.
        DamageEventTracker.recordDamage(this.m_20148_(), this.m_9236_().m_46467_(), source, amount, 20.0F, hit, directExplosiveProjectile);
        if (changed) {
            VoxelDamageManager.syncTracking(this, this.m_20148_());
        }

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            if (directExplosiveHit) {
                BloodEffects.spawnExplosionBlood(serverLevel, hit.worldHitPos(), impactVelocity(direct, source, hit.worldHitPos()), amount);
            } else {
                BloodEffects.spawnImpactBlood(serverLevel, hit.worldHitPos(), impactVelocity(direct, source, hit.worldHitPos()), amount);
            }
        }

        this.startHitBleeding(amount);
        boolean meleeHit = direct instanceof LivingEntity && !(direct instanceof Projectile);
        // For amount 4 the impulse is max(5, 9) = 9 for an explosive hit, max(2.4, 3) = 3 for
        // melee and max(1.6, 1.4) = 1.6 for anything else.
        float impulseAmount = directExplosiveHit
                ? Math.max(amount * 1.25F, 9.0F)
                : meleeHit
                ? Math.max(2.4F, amount * 0.75F)
                : Math.max(1.6F, amount * 0.35F);
        ServerDetachedPartManager.applyImpactImpulse(
                this,
                hit.worldHitPos(),
                impactVelocity(direct, source, hit.worldHitPos()),
                impulseAmount
        );
        return true;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    public boolean m_271807_() {
        return true;
    }

    public boolean m_142391_() {
        return false;
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // The client drops its damage state. The server untracks the part and drops its state, so
        // neither manager keeps entries for removed parts.
        super.m_142687_(reason);
        if (this.m_9236_().m_5776_()) {
            VoxelDamageManager.removeClientState(this.m_20148_());
        } else {
            ServerDetachedPartManager.untrack(this);
            VoxelDamageManager.removeServerState(this.m_20148_());
        }
    }

    protected void m_8097_() {
    }

    /**
     * PlayerId is optional. Part must be a valid enum name, otherwise valueOf throws. The damage
     * state is registered under this entity's UUID, which must match the one it was saved under.
     */
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("PlayerId")) {
            this.playerId = tag.m_128342_("PlayerId");
        }
        this.modelPartsMask = tag.m_128445_("ModelParts");
        this.part = VoxelBodyPart.valueOf(tag.m_128461_("Part"));
        this.initialVelocity = new Vec3(tag.m_128459_("VelX"), tag.m_128459_("VelY"), tag.m_128459_("VelZ"));
        this.corpseAge = tag.m_128451_("CorpseAge");
        this.groundBloodTrailTicks = tag.m_128451_("GroundBloodTrailTicks");
        this.hitBleedTicks = tag.m_128451_("HitBleedTicks");
        this.hitBleedIntensity = tag.m_128457_("HitBleedIntensity");
        this.poseSnapshot = VoxelPoseSnapshotCodec.load(tag.m_128469_("Pose"));
        VoxelDamageManager.setServerState(this.m_20148_(), VoxelDamageState.load(tag.m_128469_("Damage")));
    }

    /**
     * Keys here must mirror the ones read on load.
     */
    protected void m_7380_(CompoundTag tag) {
        if (this.playerId != null) {
            tag.m_128362_("PlayerId", this.playerId);
        }
        tag.m_128344_("ModelParts", this.modelPartsMask);
        tag.m_128359_("Part", this.part.name());
        tag.m_128347_("VelX", this.initialVelocity.f_82479_);
        tag.m_128347_("VelY", this.initialVelocity.f_82480_);
        tag.m_128347_("VelZ", this.initialVelocity.f_82481_);
        tag.m_128405_("CorpseAge", this.corpseAge);
        tag.m_128405_("GroundBloodTrailTicks", this.groundBloodTrailTicks);
        tag.m_128405_("HitBleedTicks", this.hitBleedTicks);
        tag.m_128350_("HitBleedIntensity", this.hitBleedIntensity);
        tag.m_128365_("Pose", VoxelPoseSnapshotCodec.save(this.poseSnapshot));
        tag.m_128365_("Damage", VoxelDamageManager.serverState(this.m_20148_()).save());
    }

    /**
     * Field order must exactly match readSpawnData. Because playerId() never returns null, the id
     * is always written.
     */
    public void writeSpawnData(FriendlyByteBuf buf) {
        buf.m_130077_(this.playerId());
        buf.writeByte(this.modelPartsMask);
        buf.m_130068_(this.part);
        buf.writeDouble(this.initialVelocity.f_82479_);
        buf.writeDouble(this.initialVelocity.f_82480_);
        buf.writeDouble(this.initialVelocity.f_82481_);
        buf.m_130130_(this.groundBloodTrailTicks);
        VoxelPoseSnapshotCodec.write(buf, this.poseSnapshot);
        buf.m_130079_(VoxelDamageManager.serverState(this.m_20148_()).save());
    }

    /**
     * Reads in write order and sets the previous pose equal to the current one, so the first
     * interpolated frame does not move.
     */
    public void readSpawnData(FriendlyByteBuf buf) {
        this.playerId = buf.m_130259_();
        this.modelPartsMask = buf.readByte();
        this.part = buf.m_130066_(VoxelBodyPart.class);
        this.initialVelocity = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.groundBloodTrailTicks = buf.m_130242_();
        this.poseSnapshot = VoxelPoseSnapshotCodec.read(buf);
        this.previousClientPoseSnapshot = this.poseSnapshot;
        VoxelDamageManager.setClientState(this.m_20148_(), VoxelDamageState.load(buf.m_130260_()));
        this.updateBoundsFromPose();
    }

    /**
     * Fits the box to the posed part's world bounds, grown by 0.02 on every side. Without a pose
     * the box is left unchanged.
     */
    private void updateBoundsFromPose() {
        if (this.poseSnapshot == null) {
            return;
        }
        this.m_20011_(RagdollHitResolver.worldBounds(this).m_82400_(0.02D));
    }

    /**
     * Checks run in this order: a bullet recognised by TaczCompat, then a projectile ray along one
     * tick of its motion, then a 6-block ray from a living attacker, then the source position. It
     * returns null when none of these applies.
     */
    private VoxelHitResolver.ResolvedHit resolveFallbackHit(Entity direct, DamageSource source) {
        if (TaczCompat.isTaczBullet(direct)) {
            return RagdollHitResolver.resolve(this, direct);
        }

        if (direct instanceof Projectile projectile) {
            Vec3 start = projectile.m_20182_();
            Vec3 end = start.m_82549_(projectile.m_20184_());
            return RagdollHitResolver.resolve(this, projectile, start, end);
        }

        if (direct instanceof LivingEntity living) {
            Vec3 start = living.m_146892_();
            Vec3 end = start.m_82549_(living.m_20252_(1.0F).m_82490_(6.0D));
            return RagdollHitResolver.resolve(this, living, start, end);
        }

        Vec3 sourcePos = source.m_7270_();
        return sourcePos != null ? RagdollHitResolver.resolve(this, sourcePos) : null;
    }

    /**
     * Keeps body yaw and only the chosen part's data; every other slot is null. A null source
     * gives null.
     */
    private static VoxelPoseSnapshot singlePartSnapshot(VoxelPoseSnapshot source, VoxelBodyPart part) {
        if (source == null) {
            return null;
        }
        VoxelPoseSnapshot.PartData[] parts = new VoxelPoseSnapshot.PartData[VoxelBodyPart.values().length];
        parts[part.ordinal()] = source.part(part);
        return new VoxelPoseSnapshot(source.bodyYawDegrees(), parts);
    }

    private void startHitBleeding(float amount) {
        this.hitBleedTicks = HIT_BLEED_TRAIL_TICKS;
        // The target is clamp(2 + 0.5a, 2.2, 8.5): a = 0 gives 2.2, a = 1 gives 2.5 and a = 20
        // gives 8.5. Taking the max with 75% of the current value lets bleeding fade over repeated
        // hits; from 8.5, a hit of 1 leaves max(6.375, 2.5) = 6.375.
        float targetIntensity = Mth.m_14036_(2.0F + amount * 0.5F, 2.2F, 8.5F);
        this.hitBleedIntensity = Math.max(this.hitBleedIntensity * 0.75F, targetIntensity);
    }

    /**
     * Prefers the attacker's motion when its squared length exceeds 1e-6. A motionless living
     * attacker yields 0.75 of a direction vector plus 0.35 of its motion. Otherwise it uses the
     * unit vector from the source position to the hit, scaled by 0.9, and finally a fixed (0, 0,
     * 0.45).
     */
    private static Vec3 impactVelocity(Entity direct, DamageSource source, Vec3 hitPos) {
        if (direct != null) {
            Vec3 movement = direct.m_20184_();
            if (movement.m_82556_() > 1.0E-6D) {
                return movement;
            }
            if (direct instanceof LivingEntity living) {
                return living.m_20154_().m_82490_(0.75D).m_82549_(living.m_20184_().m_82490_(0.35D));
            }
        }

        Vec3 sourcePos = source.m_7270_();
        if (sourcePos != null) {
            Vec3 radial = hitPos.m_82546_(sourcePos);
            if (radial.m_82556_() > 1.0E-6D) {
                return radial.m_82541_().m_82490_(0.9D);
            }
        }

        return new Vec3(0.0D, 0.0D, 0.45D);
    }
}
