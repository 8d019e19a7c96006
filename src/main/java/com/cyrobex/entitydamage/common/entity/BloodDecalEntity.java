/*
 * A flat blood mark entity placed against a face direction, with separate sizes on two axes plus a
 * rotation, shade and alpha. It removes itself after a fixed number of updates, or once the block
 * behind it has no collision shape. bind sets its look before spawning. The same fields are saved
 * to and loaded from a tag, and sent once as spawn data, where age is left out.
 */
package com.cyrobex.entitydamage.common.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

public class BloodDecalEntity extends Entity implements IEntityAdditionalSpawnData {
    private Direction face = Direction.UP;
    private float sizeX = 0.22F;
    private float sizeZ = 0.22F;
    private int lifetime = 900;
    private int age;
    private float rotationDegrees;
    private float shade = 1.0F;
    private float alpha = 0.88F;

    public BloodDecalEntity(EntityType<? extends BloodDecalEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    public void bind(Direction face, float size, int lifetime) {
        // Square shortcut: the one size goes to both axes, with rotation 0, shade 1 and alpha
        // 0.88, matching the field defaults.
        this.bind(face, size, size, lifetime, 0F, 1F, 0.88F);
    }

    public void bind(Direction face, float sizeX, float sizeZ, int lifetime, float rotationDegrees, float shade, float alpha) {
        this.face = face;
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
        this.lifetime = lifetime;
        this.rotationDegrees = rotationDegrees;
        this.shade = shade;
        this.alpha = alpha;
    }

    public Direction face() {
        return this.face;
    }

    public float size() {
        // Gives a single extent for callers that need one; for sizes 0.3 by 0.2 it returns 0.3.
        return Math.max(this.sizeX, this.sizeZ);
    }

    public float sizeX() {
        return this.sizeX;
    }

    public float sizeZ() {
        return this.sizeZ;
    }

    public float rotationDegrees() {
        return this.rotationDegrees;
    }

    public float shade() {
        return this.shade;
    }

    public float alpha() {
        return this.alpha;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Age only advances when m_5776_() is false. With the default lifetime of 900 the decal
        // goes on the 900th such call, and a lifetime of 0 or less removes it on the first.
        if (!this.m_9236_().m_5776_()) {
            this.age++;
            if (this.age >= this.lifetime || !this.hasSupport()) {
                this.m_146870_();
            }
        }
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    public boolean m_142391_() {
        return false;
    }

    protected void m_8097_() {
    }

    protected void m_7378_(CompoundTag tag) {
        this.face = Direction.m_122376_(tag.m_128451_("Face"));
        // Where the m_128441_ check fails, SizeX comes from the Size entry, SizeZ copies the
        // loaded SizeX, shade becomes 1 and alpha 0.88; Face, Lifetime, Age and Rotation are read
        // as stored.
        this.sizeX = tag.m_128441_("SizeX") ? tag.m_128457_("SizeX") : tag.m_128457_("Size");
        this.sizeZ = tag.m_128441_("SizeZ") ? tag.m_128457_("SizeZ") : this.sizeX;
        this.lifetime = tag.m_128451_("Lifetime");
        this.age = tag.m_128451_("Age");
        this.rotationDegrees = tag.m_128457_("Rotation");
        this.shade = tag.m_128441_("Shade") ? tag.m_128457_("Shade") : 1.0F;
        this.alpha = tag.m_128441_("Alpha") ? tag.m_128457_("Alpha") : 0.88F;
    }

    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Face", this.face.m_122411_());
        tag.m_128350_("SizeX", this.sizeX);
        tag.m_128350_("SizeZ", this.sizeZ);
        tag.m_128405_("Lifetime", this.lifetime);
        tag.m_128405_("Age", this.age);
        tag.m_128350_("Rotation", this.rotationDegrees);
        tag.m_128350_("Shade", this.shade);
        tag.m_128350_("Alpha", this.alpha);
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Field order here must match readSpawnData exactly, because the buffer is read back in
     * sequence; lifetime is written with m_130130_ and read with m_130242_.
     */
    public void writeSpawnData(FriendlyByteBuf buf) {
        buf.m_130068_(this.face);
        buf.writeFloat(this.sizeX);
        buf.writeFloat(this.sizeZ);
        buf.m_130130_(this.lifetime);
        buf.writeFloat(this.rotationDegrees);
        buf.writeFloat(this.shade);
        buf.writeFloat(this.alpha);
    }

    public void readSpawnData(FriendlyByteBuf buf) {
        this.face = buf.m_130066_(Direction.class);
        this.sizeX = buf.readFloat();
        this.sizeZ = buf.readFloat();
        this.lifetime = buf.m_130242_();
        this.rotationDegrees = buf.readFloat();
        this.shade = buf.readFloat();
        this.alpha = buf.readFloat();
    }

    // The decal survives only while the block just behind its face has a collision shape.
    private boolean hasSupport() {
        // Each coordinate is moved 0.08 back along the face's value for that axis; with values 0,
        // 1, 0 and a y of 64.01, the sampled y becomes 63.93, so the block underneath is checked.
        BlockPos supportPos = BlockPos.m_274561_(
                this.m_20185_() - this.face.m_122429_() * 0.08D,
                this.m_20186_() - this.face.m_122430_() * 0.08D,
                this.m_20189_() - this.face.m_122431_() * 0.08D
        );
        return !this.m_9236_().m_8055_(supportPos).m_60812_(this.m_9236_(), supportPos).m_83281_();
    }
}
