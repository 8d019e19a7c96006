// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Anything in a level: id, uuid, position with a bounding box sized from its type, velocity, rotations,
 * synched data, ticking and removal.
 */
public abstract class Entity {
    private static int nextId = 1;

    private final EntityType<?> type;
    private Level level;
    private int id;
    private UUID uuid;

    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private Vec3 deltaMovementO = Vec3.f_82478_;
    private AABB bb;
    private float yRot;
    private float xRot;
    private boolean invisible;
    private boolean noGravity;
    private RemovalReason removalReason;

    protected final SynchedEntityData f_19804_;
    protected final RandomSource random = RandomSource.create();

    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float yRotO;
    public float f_19860_;
    public int f_19797_;
    public boolean f_19794_;
    public boolean f_19811_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.id = nextId++;
        this.uuid = UUID.nameUUIDFromBytes(("entity:" + this.id).getBytes(StandardCharsets.UTF_8));
        this.setPos(0.0D, 0.0D, 0.0D);
        this.f_19804_ = new SynchedEntityData();
        this.m_8097_();
    }

    // --- identity ---

    public EntityType<?> getType() {
        return this.type;
    }

    public int m_19879_() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return this.uuid;
    }

    public UUID getUUID() {
        return m_20148_();
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getScoreboardName() {
        return this.uuid.toString();
    }

    public Level m_9236_() {
        return this.level;
    }

    public Level level() {
        return m_9236_();
    }

    public RandomSource getRandom() {
        return this.random;
    }

    public SynchedEntityData getEntityData() {
        return this.f_19804_;
    }

    // --- position, box, velocity ---

    public Vec3 m_20182_() {
        return this.position;
    }

    public Vec3 position() {
        return m_20182_();
    }

    public double m_20185_() {
        return this.position.f_82479_;
    }

    public double m_20186_() {
        return this.position.f_82480_;
    }

    public double m_20189_() {
        return this.position.f_82481_;
    }

    /** Sets the position and re-centres the bounding box (sized by the current dimensions) on it. */
    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox();
    }

    public void m_146884_(Vec3 pos) {
        setPos(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void setPos(Vec3 pos) {
        m_146884_(pos);
    }

    /** Teleport: position, rotations and the "old" values, so nothing interpolates. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.f_19790_ = x;
        this.f_19791_ = y;
        this.f_19792_ = z;
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = getYRot();
        this.f_19860_ = m_146909_();
    }

    protected AABB makeBoundingBox() {
        double halfWidth = bbWidth() / 2.0D;
        double height = m_20206_();
        return new AABB(
                this.position.f_82479_ - halfWidth, this.position.f_82480_, this.position.f_82481_ - halfWidth,
                this.position.f_82479_ + halfWidth, this.position.f_82480_ + height, this.position.f_82481_ + halfWidth);
    }

    /** Width of the box (the type's width). */
    public float bbWidth() {
        return this.type.width();
    }

    /** Height of the box (the type's height). */
    public float m_20206_() {
        return this.type.height();
    }

    public AABB m_20191_() {
        return this.bb;
    }

    public void m_20011_(AABB box) {
        this.bb = box;
    }

    public Vec3 m_20184_() {
        return this.deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    /** Velocity interpolated between the previous tick's and the current one. */
    public Vec3 m_272267_(float partialTick) {
        return this.deltaMovementO.m_165921_(this.deltaMovement, partialTick);
    }

    public double m_20280_(Entity other) {
        return this.position.m_82557_(other.position);
    }

    // --- rotations and view ---

    public float getYRot() {
        return this.yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float m_146909_() {
        return this.xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
        }
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? this.xRot : this.f_19860_ + (this.xRot - this.f_19860_) * partialTick;
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? this.yRot : this.yRotO + (this.yRot - this.yRotO) * partialTick;
    }

    /** Unit look vector for a pitch (xRot) and yaw (yRot) in degrees: yaw 0 looks to +z, pitch 90 looks down. */
    public static Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public Vec3 m_20252_(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 m_20154_() {
        return m_20252_(1.0F);
    }

    public float m_20236_(Pose pose) {
        return m_20206_() * 0.85F;
    }

    public float getEyeHeight() {
        return m_20236_(Pose.STANDING);
    }

    public Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20186_() + getEyeHeight(), m_20189_());
    }

    public Vec3 m_20299_(float partialTick) {
        double x = this.f_19790_ + (m_20185_() - this.f_19790_) * partialTick;
        double y = this.f_19791_ + (m_20186_() - this.f_19791_) * partialTick + getEyeHeight();
        double z = this.f_19792_ + (m_20189_() - this.f_19792_) * partialTick;
        return new Vec3(x, y, z);
    }

    // --- state ---

    /** Nobody crouches, swims, sleeps or freezes here: every entity stands. */
    public boolean m_217003_(Pose pose) {
        return pose == Pose.STANDING;
    }

    public boolean m_6047_() {
        return false;
    }

    public boolean m_6067_() {
        return false;
    }

    /** The flat world has no water. */
    public boolean m_20069_() {
        return false;
    }

    public boolean m_146890_() {
        return false;
    }

    public boolean isInvisible() {
        return this.invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean m_20177_(Player viewer) {
        return isInvisible();
    }

    public boolean isNoGravity() {
        return this.noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean m_6084_() {
        return !m_213877_();
    }

    public boolean isAlive() {
        return m_6084_();
    }

    public boolean m_6087_() {
        return false;
    }

    /** Whether arrows and other projectiles can hit this entity. */
    public boolean m_271807_() {
        return m_6084_() && m_6087_();
    }

    public float m_6143_() {
        return 0.0F;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean isSpectator() {
        return m_5833_();
    }

    /** No teams here: nobody is allied. */
    public boolean m_20365_(Entity other) {
        return false;
    }

    /** No riding here. */
    public Entity m_20202_() {
        return null;
    }

    public Entity m_20201_() {
        return this;
    }

    public boolean m_20159_() {
        return m_20202_() != null;
    }

    /** Whether the entity is written to the world save. */
    public boolean m_142391_() {
        return true;
    }

    // --- ticking, damage, removal ---

    /** One tick: remembers the previous position/rotation/velocity and counts the tick. */
    public void m_8119_() {
        this.f_19790_ = m_20185_();
        this.f_19791_ = m_20186_();
        this.f_19792_ = m_20189_();
        this.yRotO = this.yRot;
        this.f_19860_ = this.xRot;
        this.deltaMovementO = this.deltaMovement;
        this.f_19797_++;
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public void kill() {
        m_142687_(RemovalReason.KILLED);
    }

    public boolean m_213877_() {
        return this.removalReason != null;
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** Marks the entity removed and takes it out of its level (the server level tells the clients). */
    public void m_142687_(RemovalReason reason) {
        if (this.removalReason != null) {
            return;
        }
        this.removalReason = reason;
        this.level.removeEntityInternal(this);
    }

    /** The packet that makes this entity appear on a client. */
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /** Defines the synched values (none by default). */
    protected void m_8097_() {
    }

    /** Entities are not saved here: the save hooks are only overridden. */
    protected void m_7378_(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return String.format("%s['%s'/%d, l='%s', x=%.2f, y=%.2f, z=%.2f]",
                getClass().getSimpleName(), getScoreboardName(), this.id,
                this.level == null ? "~NULL~" : (this.level.m_5776_() ? "ClientLevel" : "ServerLevel"),
                m_20185_(), m_20186_(), m_20189_());
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_WITH_PLAYER
    }
}
