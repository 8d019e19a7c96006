/*
 * Represents a player's corpse as its own entity: when bound, it copies the player's identity,
 * model-part flags, body yaw, crouch state and velocity, and takes over a copy of the player's
 * voxel damage state under its own UUID. On the server it ages each tick and is discarded after a
 * fixed lifetime; until then it registers with ServerRagdollManager. Each incoming hit is resolved
 * to a voxel, applied to the damage state, and then spawns blood, may detach parts and pushes an
 * impulse. Clients receive poses from the server and keep the previous one so they can interpolate
 * between them, and the collision box follows whichever pose is current. The hidden-part mask
 * lives in a field on the server and in synced entity data on clients, and spawn data and saved
 * tags both carry the same set of fields.
 */
package com.cyrobex.entitydamage.common.entity;

import com.cyrobex.entitydamage.common.BloodEffects;
import com.cyrobex.entitydamage.common.DamageEventTracker;
import com.cyrobex.entitydamage.common.DamageImpactProfiles;
import com.cyrobex.entitydamage.common.RagdollHitResolver;
import com.cyrobex.entitydamage.common.ServerRagdollManager;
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
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

public class PlayerRagdollEntity extends Entity implements IEntityAdditionalSpawnData, PoseDamageTargetEntity {
    /**
     * 20 × 60 × 5 = 6000 ticks, which is five minutes at the standard 20 ticks per second.
     */
    private static final int LIFETIME_TICKS = 20 * 60 * 5;

    /**
     * Synced bitmask of hidden body parts, where bit n stands for the VoxelBodyPart with ordinal
     * n; clients read it through hiddenPartsMask().
     */
    private static final EntityDataAccessor<Integer> HIDDEN_PARTS =
            SynchedEntityData.m_135353_(PlayerRagdollEntity.class, EntityDataSerializers.f_135028_);

    private UUID playerId;
    private byte modelPartsMask;
    private float initialBodyYawDegrees;
    private boolean initialCrouching;
    private Vec3 initialVelocity = Vec3.f_82478_;
    private VoxelPoseSnapshot poseSnapshot;
    /**
     * Client-only starting pose for interpolation; it holds the pose that was current before the
     * latest one arrived.
     */
    private VoxelPoseSnapshot previousClientPoseSnapshot;
    /**
     * Counted only on the server and persisted, so a reloaded corpse keeps its remaining lifetime
     * rather than starting over.
     */
    private int corpseAge;
    /**
     * Server-side copy of the mask; clients read the synced value instead.
     */
    private int hiddenPartsMask;

    public PlayerRagdollEntity(EntityType<? extends PlayerRagdollEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = false;
    }

    /**
     * Runs on the server before the corpse is added, because it copies the player's damage state
     * across from the player's UUID to this entity's UUID.
     */
    public void bind(ServerPlayer player) {
        this.playerId = player.m_20148_();
        this.modelPartsMask = collectModelParts(player);
        this.initialBodyYawDegrees = player.f_20883_;
        this.initialCrouching = player.m_6047_();
        this.initialVelocity = player.m_20184_();

        this.m_146884_(player.m_20182_());
        // Sets the old-position fields to the new position so the first rendered frame does not
        // interpolate from wherever the entity was created.
        this.f_19790_ = this.m_20185_();
        this.f_19791_ = this.m_20186_();
        this.f_19792_ = this.m_20189_();
        this.m_20256_(this.initialVelocity);
        // Provisional 0.8-wide, 1.8-tall box standing on the player's position; it is used until a
        // pose exists and updateBoundsFromPose replaces it.
        this.m_20011_(new AABB(
                this.m_20185_() - 0.4, this.m_20186_(), this.m_20189_() - 0.4,
                this.m_20185_() + 0.4, this.m_20186_() + 1.8, this.m_20189_() + 0.4
        ));
        VoxelDamageManager.copyServerState(player.m_20148_(), this.m_20148_());
    }

    public UUID playerId() {
        // Falls back to this entity's own UUID when no player was ever bound, for example after
        // loading a tag without PlayerId.
        return this.playerId != null ? this.playerId : this.m_20148_();
    }

    @Override
    public UUID damageStateId() {
        // Damage state is keyed by the corpse's UUID, not the player's, so the corpse and a
        // respawned player never share one state.
        return this.m_20148_();
    }

    public byte modelPartsMask() {
        return this.modelPartsMask;
    }

    public float initialBodyYawDegrees() {
        return this.initialBodyYawDegrees;
    }

    public boolean initialCrouching() {
        return this.initialCrouching;
    }

    public Vec3 initialVelocity() {
        return this.initialVelocity;
    }

    @Override
    public VoxelPoseSnapshot poseSnapshot() {
        return this.poseSnapshot;
    }

    @Override
    public Vec3 modelBasePosition() {
        return this.m_20182_();
    }

    @Override
    public boolean isPartVisible(VoxelBodyPart part) {
        // A part is visible when its bit is clear; for example, ordinal 2 tests bit value 4.
        return (this.hiddenPartsMask() & (1 << part.ordinal())) == 0;
    }

    @Override
    public AABB fallbackBounds() {
        return this.m_20191_();
    }

    public int hiddenPartsMask() {
        // Each side reads its own source: clients read the synced entry and the server reads the
        // field.
        return this.m_9236_().m_5776_() ? this.f_19804_.m_135370_(HIDDEN_PARTS) : this.hiddenPartsMask;
    }

    public void hidePart(VoxelBodyPart part) {
        this.hideParts(1 << part.ordinal());
    }

    /**
     * OR only ever adds hidden parts; nothing here clears them. Writing to the synced entry is
     * what makes tracking clients see the change.
     */
    public void hideParts(int mask) {
        this.hiddenPartsMask |= mask;
        this.f_19804_.m_135381_(HIDDEN_PARTS, this.hiddenPartsMask);
    }

    /**
     * On the server the latest pose is returned as is; on the client the pose is blended from the
     * previous one to the current one by partialTick.
     */
    public VoxelPoseSnapshot interpolatedPose(float partialTick) {
        if (!this.m_9236_().m_5776_()) {
            return this.poseSnapshot;
        }
        return VoxelPoseSnapshot.interpolate(this.previousClientPoseSnapshot, this.poseSnapshot, partialTick);
    }

    /**
     * A null pose is ignored entirely, so position and velocity stay unchanged too. The
     * old-position fields are reset so a server teleport is not smeared across a frame.
     */
    public void applyServerPose(VoxelPoseSnapshot pose, Vec3 position, Vec3 velocity) {
        if (pose == null) {
            return;
        }

        this.poseSnapshot = pose;
        this.m_146884_(position);
        this.f_19790_ = position.f_82479_;
        this.f_19791_ = position.f_82480_;
        this.f_19792_ = position.f_82481_;
        this.m_20256_(velocity);
        updateBoundsFromPose();
    }

    @Override
    public void applyClientPose(VoxelPoseSnapshot pose) {
        if (pose == null) {
            return;
        }

        // On the first pose received there is no previous one, so the pose itself is used, making
        // interpolation hold still instead of reading null.
        this.previousClientPoseSnapshot = this.poseSnapshot != null ? this.poseSnapshot : pose;
        this.poseSnapshot = pose;
        updateBoundsFromPose();
    }

    /**
     * Only the server sends, and only once a pose exists; the packet goes to every client tracking
     * this entity.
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

    /**
     * Clients only refresh their bounds. The server ages the corpse and, on reaching the lifetime,
     * discards it and returns at once, so a discarded corpse is not tracked again.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();

        if (this.m_9236_().m_5776_()) {
            if (this.poseSnapshot != null) {
                updateBoundsFromPose();
            }
            return;
        }

        this.corpseAge++;
        if (this.corpseAge >= LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }

        ServerRagdollManager.track(this);

        if (this.poseSnapshot != null) {
            updateBoundsFromPose();
        }
    }

    /**
     * Clients return true without changing anything. On the server, a hit recorded earlier is
     * consumed first: by attacker UUID when there is a direct entity, otherwise the latest one for
     * the current game time. If none is found, the hit is resolved geometrically, and if that also
     * fails the damage is rejected.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_9236_().m_5776_()) {
            return true;
        }

        Entity direct = source.m_7640_();
        // When there is no direct entity, the adopted latest pending hit decides whether this
        // counts as an explosive projectile.
        boolean adoptedLatestExplosiveProjectile = direct == null
                && VoxelDamageManager.latestPendingHitWasExplosiveProjectile(
                this.m_20148_(),
                this.m_9236_().m_46467_()
        );
        boolean explosiveProjectile = adoptedLatestExplosiveProjectile
                || DamageImpactProfiles.isDirectExplosiveProjectile(source, direct);
        VoxelHitResolver.ResolvedHit hit = direct != null
                ? VoxelDamageManager.consumePendingHit(this.m_20148_(), direct.m_20148_())
                : VoxelDamageManager.consumeLatestPendingHit(this.m_20148_(), this.m_9236_().m_46467_());
        if (hit == null) {
            hit = resolveFallbackHit(direct, source);
        }
        if (hit == null) {
            return false;
        }

        VoxelDamageState state = VoxelDamageManager.serverState(this.m_20148_());
        boolean applied;
        // The explosive-impact path also requires the source to carry the damage-type tag checked
        // here; otherwise the ordinary voxel impact profile is applied.
        boolean directExplosiveHit = explosiveProjectile && source.m_269533_(DamageTypeTags.f_268415_);
        if (directExplosiveHit) {
            applied = DamageImpactProfiles.applyDirectExplosiveImpact(state, hit, amount);
        } else {
            applied = state.applyImpact(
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
        }
        // Recorded for every resolved hit, whether or not the damage state changed.
        DamageEventTracker.recordDamage(
                this.m_20148_(),
                this.m_9236_().m_46467_(),
                source,
                amount,
                20.0F,
                hit,
                explosiveProjectile
        );

        // Clients are resynced only when the impact actually changed the voxel state.
        if (applied) {
            VoxelDamageManager.syncTracking(this, this.m_20148_());
        }

        if (this.m_9236_() instanceof ServerLevel level) {
            if (directExplosiveHit) {
                BloodEffects.spawnExplosionBlood(
                        level,
                        hit.worldHitPos(),
                        impactVelocity(direct, source, hit.worldHitPos()),
                        amount
                );
            } else {
                BloodEffects.spawnImpactBlood(
                        level,
                        hit.worldHitPos(),
                        impactVelocity(direct, source, hit.worldHitPos()),
                        amount
                );
            }
        }

        // Counted after recordDamage, so it includes this hit; on a visible part other than BODY,
        // the sixth recent hit schedules that single part to detach. A direct explosive hit
        // instead detaches every part immediately.
        int recentHits = DamageEventTracker.recentPartHits(this.m_20148_(), hit.part(), this.m_9236_().m_46467_());
        if (directExplosiveHit) {
            ServerRagdollManager.detachNow(this, fullDetachMask(), hit.worldHitPos(), 1.28D, 60);
        } else if (hit.part() != VoxelBodyPart.BODY && this.isPartVisible(hit.part()) && recentHits > 5) {
            ServerRagdollManager.scheduleDetach(this, 1 << hit.part().ordinal(), hit.worldHitPos(), 0.34D);
        }

        boolean meleeImpact = direct instanceof LivingEntity && !(direct instanceof Projectile);
        // For example, an explosive amount of 4 gives max(6, 12) = 12; a melee amount of 5 gives
        // max(2.8, 4.0) = 4.0; a projectile amount of 10 gives max(1.8, 3.5) = 3.5.
        float knockbackStrength = directExplosiveHit
                ? Math.max(amount * 1.5F, 12.0F)
                : meleeImpact ? Math.max(2.8F, amount * 0.8F) : Math.max(1.8F, amount * 0.35F);
        ServerRagdollManager.applyImpactImpulse(
                this,
                hit.worldHitPos(),
                impactVelocity(direct, source, hit.worldHitPos()),
                knockbackStrength,
                meleeImpact
        );
        // Returns true even when applyImpact reported no change, because blood, impulse and
        // tracking have already run.
        return true;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_271807_() {
        return true;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses the Forge spawning packet so that writeSpawnData and readSpawnData carry the extra
        // fields to clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Drops the per-UUID damage state on whichever side removes the entity, so entries do not
     * outlive the corpse; the server also unregisters the corpse from ServerRagdollManager.
     */
    @Override
    public void m_142687_(RemovalReason reason) {
        super.m_142687_(reason);

        if (this.m_9236_().m_5776_()) {
            VoxelDamageManager.removeClientState(this.m_20148_());
        } else {
            ServerRagdollManager.untrack(this);
            VoxelDamageManager.removeServerState(this.m_20148_());
        }
    }

    @Override
    protected void m_8097_() {
        // Registers the synced mask with all parts visible; it must exist before the load code or
        // readSpawnData writes to it.
        this.f_19804_.m_135372_(HIDDEN_PARTS, 0);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("PlayerId")) {
            this.playerId = tag.m_128342_("PlayerId");
        }
        this.modelPartsMask = tag.m_128445_("ModelParts");
        this.hiddenPartsMask = tag.m_128451_("HiddenParts");
        this.f_19804_.m_135381_(HIDDEN_PARTS, this.hiddenPartsMask);
        this.initialBodyYawDegrees = tag.m_128457_("BodyYaw");
        this.initialCrouching = tag.m_128471_("Crouching");
        this.initialVelocity = new Vec3(tag.m_128459_("VelX"), tag.m_128459_("VelY"), tag.m_128459_("VelZ"));
        this.corpseAge = tag.m_128451_("CorpseAge");
        this.poseSnapshot = VoxelPoseSnapshotCodec.load(tag.m_128469_("Pose"));
        VoxelDamageManager.setServerState(this.m_20148_(), VoxelDamageState.load(tag.m_128469_("Damage")));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.playerId != null) {
            tag.m_128362_("PlayerId", this.playerId);
        }
        tag.m_128344_("ModelParts", this.modelPartsMask);
        tag.m_128405_("HiddenParts", this.hiddenPartsMask);
        tag.m_128350_("BodyYaw", this.initialBodyYawDegrees);
        tag.m_128379_("Crouching", this.initialCrouching);
        tag.m_128347_("VelX", this.initialVelocity.f_82479_);
        tag.m_128347_("VelY", this.initialVelocity.f_82480_);
        tag.m_128347_("VelZ", this.initialVelocity.f_82481_);
        tag.m_128405_("CorpseAge", this.corpseAge);
        tag.m_128365_("Pose", VoxelPoseSnapshotCodec.save(this.poseSnapshot));
        tag.m_128365_("Damage", VoxelDamageManager.serverState(this.m_20148_()).save());
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.m_130077_(this.playerId());
        buffer.writeByte(this.modelPartsMask);
        buffer.m_130130_(this.hiddenPartsMask);
        buffer.writeFloat(this.initialBodyYawDegrees);
        buffer.writeBoolean(this.initialCrouching);
        buffer.writeDouble(this.initialVelocity.f_82479_);
        buffer.writeDouble(this.initialVelocity.f_82480_);
        buffer.writeDouble(this.initialVelocity.f_82481_);
        VoxelPoseSnapshotCodec.write(buffer, this.poseSnapshot);
        buffer.m_130079_(VoxelDamageManager.serverState(this.m_20148_()).save());
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        // The previous pose is set equal to the current one so the first interpolations are
        // static, and the received damage becomes this corpse's client state before the bounds are
        // rebuilt.
        this.playerId = buffer.m_130259_();
        this.modelPartsMask = buffer.readByte();
        this.hiddenPartsMask = buffer.m_130242_();
        this.f_19804_.m_135381_(HIDDEN_PARTS, this.hiddenPartsMask);
        this.initialBodyYawDegrees = buffer.readFloat();
        this.initialCrouching = buffer.readBoolean();
        this.initialVelocity = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        this.poseSnapshot = VoxelPoseSnapshotCodec.read(buffer);
        this.previousClientPoseSnapshot = this.poseSnapshot;
        VoxelDamageManager.setClientState(this.m_20148_(), VoxelDamageState.load(buffer.m_130260_()));
        updateBoundsFromPose();
    }

    /**
     * Without a pose the current box is kept; otherwise the box becomes the resolver's world
     * bounds grown by 0.02 on every side.
     */
    private void updateBoundsFromPose() {
        if (this.poseSnapshot == null) {
            return;
        }

        AABB bounds = RagdollHitResolver.worldBounds(this).m_82400_(0.02);
        this.m_20011_(bounds);
    }

    /**
     * Tries, in order: a bullet that TaczCompat recognises; a projectile's one-tick segment from
     * its position to position plus velocity; a 6-block ray along a living attacker's view from
     * its eye; and finally the source position. Returns null when none of these applies.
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
        if (direct instanceof LivingEntity livingAttacker) {
            Vec3 start = livingAttacker.m_146892_();
            Vec3 end = start.m_82549_(livingAttacker.m_20252_(1.0F).m_82490_(6.0D));
            return RagdollHitResolver.resolve(this, livingAttacker, start, end);
        }

        Vec3 sourcePosition = source.m_7270_();
        return sourcePosition != null ? RagdollHitResolver.resolve(this, sourcePosition) : null;
    }

    /**
     * ORs the bit of every model part the player has enabled; the byte cast keeps the low eight
     * bits.
     */
    private static byte collectModelParts(ServerPlayer player) {
        int mask = 0;
        for (PlayerModelPart part : PlayerModelPart.values()) {
            if (player.m_36170_(part)) {
                mask |= part.m_36445_();
            }
        }
        return (byte) mask;
    }

    /**
     * With no direct entity, the result is a unit vector from the source position toward the hit,
     * scaled by 0.95: a source at (0,0,0) and a hit at (3,4,0) give (0.57, 0.76, 0). A moving
     * direct entity supplies its own velocity. A stationary living attacker gives 0.75 × its look
     * vector plus 0.35 × its velocity. Every other case falls back to (0, 0, 0.45).
     */
    private static Vec3 impactVelocity(Entity direct, DamageSource source, Vec3 hitPos) {
        if (direct == null) {
            Vec3 sourcePosition = source.m_7270_();
            if (sourcePosition != null) {
                Vec3 radial = hitPos.m_82546_(sourcePosition);
                if (radial.m_82556_() > 1.0E-6D) {
                    return radial.m_82541_().m_82490_(0.95D);
                }
            }
            return new Vec3(0.0D, 0.0D, 0.45D);
        }

        Vec3 movement = direct.m_20184_();
        if (movement.m_82556_() > 1.0E-6D) {
            return movement;
        }

        if (direct instanceof LivingEntity livingAttacker) {
            return livingAttacker.m_20154_().m_82490_(0.75D).m_82549_(livingAttacker.m_20184_().m_82490_(0.35D));
        }

        return new Vec3(0.0D, 0.0D, 0.45D);
    }

    /**
     * Sets one bit per VoxelBodyPart, so n parts give 2ⁿ − 1.
     */
    private static int fullDetachMask() {
        int mask = 0;
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            mask |= 1 << part.ordinal();
        }
        return mask;
    }
}
