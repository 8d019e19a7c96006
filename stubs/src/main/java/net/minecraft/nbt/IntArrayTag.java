// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] values;

    public IntArrayTag(int[] values) {
        this.values = values;
    }

    public int[] getAsArray() {
        return this.values;
    }

    @Override
    public byte getId() {
        return Tag.TAG_INT_ARRAY;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(this.values.length);
        for (int value : this.values) {
            output.writeInt(value);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntArrayTag tag && Arrays.equals(tag.values, this.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.values);
    }
}
