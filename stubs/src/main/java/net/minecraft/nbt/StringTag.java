// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String value;

    /**
     * Takes null without a check, unlike Minecraft's StringTag, which rejects null when built.
     */
    public StringTag(String value) {
        this.value = value;
    }

    public String getAsString() {
        return this.value;
    }

    @Override
    public byte getId() {
        return Tag.TAG_STRING;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeUTF(this.value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringTag tag && tag.value.equals(this.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }
}
