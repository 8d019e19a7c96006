// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one type (set by the first element added). */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> elements = new ArrayList<>();
    private byte elementType = Tag.TAG_END;

    @Override
    public byte getId() {
        return Tag.TAG_LIST;
    }

    /** Internal: the type of the elements (TAG_END while empty). */
    public byte getElementType() {
        return this.elementType;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag element : this.elements) {
            copy.add(element.copy());
        }
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(this.elements.isEmpty() ? Tag.TAG_END : this.elementType);
        output.writeInt(this.elements.size());
        for (Tag element : this.elements) {
            element.write(output);
        }
    }

    private void accept(Tag tag) {
        if (tag == null) {
            throw new NullPointerException("null tag in list");
        }
        if (tag.getId() == Tag.TAG_END) {
            throw new UnsupportedOperationException("Trying to add tag of type 0 to list");
        }
        if (this.elements.isEmpty()) {
            this.elementType = tag.getId();
        } else if (tag.getId() != this.elementType) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + this.elementType);
        }
    }

    @Override
    public Tag get(int index) {
        return this.elements.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        if (this.elements.size() == 1) {
            this.elementType = Tag.TAG_END;
        }
        accept(tag);
        return this.elements.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        accept(tag);
        this.elements.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag removed = this.elements.remove(index);
        if (this.elements.isEmpty()) {
            this.elementType = Tag.TAG_END;
        }
        return removed;
    }

    @Override
    public int size() {
        return this.elements.size();
    }

    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < this.elements.size() && this.elements.get(index) instanceof CompoundTag compound) {
            return compound;
        }
        return new CompoundTag();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < this.elements.size(); i++) {
            text.append(i == 0 ? "" : ",").append(this.elements.get(i));
        }
        return text.append(']').toString();
    }
}
