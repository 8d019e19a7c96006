// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte value;

    public ByteTag(byte value) {
        this.value = value;
    }

    @Override
    public Number getAsNumber() {
        return this.value;
    }

    @Override
    public byte getId() {
        return Tag.TAG_BYTE;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(this.value);
    }
}
