// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] values;

    public ByteArrayTag(byte[] values) {
        this.values = values;
    }

    public byte[] getAsArray() {
        return this.values;
    }

    @Override
    public byte getId() {
        return Tag.TAG_BYTE_ARRAY;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(this.values.length);
        for (byte value : this.values) {
            output.writeByte(value);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayTag tag && Arrays.equals(tag.values, this.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.values);
    }
}
