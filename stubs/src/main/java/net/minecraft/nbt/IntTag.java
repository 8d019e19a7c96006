// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int value;

    public IntTag(int value) {
        this.value = value;
    }

    @Override
    public Number getAsNumber() {
        return this.value;
    }

    @Override
    public byte getId() {
        return Tag.TAG_INT;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(this.value);
    }
}
