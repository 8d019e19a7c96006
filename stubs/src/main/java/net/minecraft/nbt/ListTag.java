// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one type (that of its elements). */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> elements = new ArrayList<>();

    @Override
    public byte getId() {
        return Tag.TAG_LIST;
    }

    /** Internal: the type of the elements (TAG_END while empty). */
    public byte getElementType() {
        return this.elements.isEmpty() ? Tag.TAG_END : this.elements.get(0).getId();
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(getElementType());
        output.writeInt(this.elements.size());
        for (Tag element : this.elements) {
            element.write(output);
        }
    }

    @Override
    public Tag get(int index) {
        return this.elements.get(index);
    }

    @Override
    public void add(int index, Tag tag) {
        this.elements.add(index, tag);
    }

    @Override
    public int size() {
        return this.elements.size();
    }

    public CompoundTag m_128728_(int index) {
        return (CompoundTag) this.elements.get(index);
    }
}
