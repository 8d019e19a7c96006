// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Named tags in insertion order. Typed getters give 0 / "" / empty for a missing or differently typed key. */
public class CompoundTag implements Tag {
    /**
     * A LinkedHashMap here makes write emit entries in the order they were put; vanilla keeps them
     * in a HashMap, so its order differs.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return Tag.TAG_COMPOUND;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : this.tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(Tag.TAG_END);
    }

    public Tag m_128365_(String key, Tag tag) {
        return this.tags.put(key, tag);
    }

    public void m_128344_(String key, byte value) {
        this.tags.put(key, new NumericTag(TAG_BYTE, value));
    }

    public void m_128405_(String key, int value) {
        this.tags.put(key, new NumericTag(TAG_INT, value));
    }

    public void m_128350_(String key, float value) {
        this.tags.put(key, new NumericTag(TAG_FLOAT, value));
    }

    public void m_128347_(String key, double value) {
        this.tags.put(key, new NumericTag(TAG_DOUBLE, value));
    }

    public void m_128359_(String key, String value) {
        this.tags.put(key, new StringTag(value));
    }

    public void m_128379_(String key, boolean value) {
        m_128344_(key, (byte) (value ? 1 : 0));
    }

    public void m_128382_(String key, byte[] value) {
        this.tags.put(key, new ByteArrayTag(value));
    }

    public void m_128385_(String key, int[] value) {
        this.tags.put(key, new IntArrayTag(value));
    }

    public void m_128388_(String key, long[] value) {
        this.tags.put(key, new LongArrayTag(value));
    }

    /** A UUID as an int array of four (most significant int first). */
    public void m_128362_(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        m_128385_(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public boolean m_128403_(String key) {
        return this.tags.get(key) instanceof IntArrayTag array && array.getAsArray().length == 4;
    }

    public UUID m_128342_(String key) {
        int[] ints = m_128465_(key);
        return new UUID(((long) ints[0] << 32) | (ints[1] & 0xFFFFFFFFL), ((long) ints[2] << 32) | (ints[3] & 0xFFFFFFFFL));
    }

    public boolean m_128441_(String key) {
        return this.tags.containsKey(key);
    }

    /**
     * Only the exact id counts here, so type 99 matches no numeric tag; vanilla accepts 99 for any
     * byte, short, int, long, float or double tag.
     */
    public boolean m_128425_(String key, int type) {
        Tag tag = this.tags.get(key);
        return tag != null && tag.getId() == type;
    }

    public byte m_128445_(String key) {
        return this.tags.get(key) instanceof NumericTag number ? number.getAsByte() : 0;
    }

    public int m_128451_(String key) {
        return this.tags.get(key) instanceof NumericTag number ? number.getAsInt() : 0;
    }

    public float m_128457_(String key) {
        return this.tags.get(key) instanceof NumericTag number ? number.getAsFloat() : 0.0F;
    }

    public double m_128459_(String key) {
        return this.tags.get(key) instanceof NumericTag number ? number.getAsDouble() : 0.0D;
    }

    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    public String m_128461_(String key) {
        return this.tags.get(key) instanceof StringTag string ? string.getAsString() : "";
    }

    public byte[] m_128463_(String key) {
        return this.tags.get(key) instanceof ByteArrayTag array ? array.getAsArray() : new byte[0];
    }

    public int[] m_128465_(String key) {
        return this.tags.get(key) instanceof IntArrayTag array ? array.getAsArray() : new int[0];
    }

    public long[] m_128467_(String key) {
        return this.tags.get(key) instanceof LongArrayTag array ? array.getAsArray() : new long[0];
    }

    public CompoundTag m_128469_(String key) {
        return this.tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** The list under the key if its elements have the given type (or it is empty), else an empty list. */
    public ListTag m_128437_(String key, int elementType) {
        if (this.tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && compound.tags.equals(this.tags);
    }

    @Override
    public int hashCode() {
        return this.tags.hashCode();
    }
}
