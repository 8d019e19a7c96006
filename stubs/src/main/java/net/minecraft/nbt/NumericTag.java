// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A byte, int, float or double tag (by its id); the typed getters of CompoundTag read any of them. */
public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    public NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    public byte getAsByte() {
        return this.value.byteValue();
    }

    public int getAsInt() {
        return this.value.intValue();
    }

    public float getAsFloat() {
        return this.value.floatValue();
    }

    public double getAsDouble() {
        return this.value.doubleValue();
    }

    @Override
    public byte getId() {
        return this.id;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        switch (this.id) {
            case TAG_BYTE -> output.writeByte(getAsByte());
            case TAG_INT -> output.writeInt(getAsInt());
            case TAG_FLOAT -> output.writeFloat(getAsFloat());
            default -> output.writeDouble(getAsDouble());
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NumericTag tag && tag.id == this.id && tag.value.equals(this.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }
}
