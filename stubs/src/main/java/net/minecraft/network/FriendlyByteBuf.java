// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * A growable big-endian byte buffer with a write index and a read index (like Netty's ByteBuf).
 * Internal: {@link #FriendlyByteBuf(byte[])} wraps bytes for reading, {@link #toByteArray()} gives the written bytes.
 */
public class FriendlyByteBuf {
    private byte[] data;
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {
        this.data = new byte[64];
    }

    /** Internal: a buffer holding these bytes, ready to read. */
    public FriendlyByteBuf(byte[] bytes) {
        this.data = bytes;
        this.writerIndex = bytes.length;
    }

    /** Internal: the bytes written so far (from index 0 to the write index). */
    public byte[] toByteArray() {
        return Arrays.copyOf(this.data, this.writerIndex);
    }

    // ---- raw bytes ----

    private void ensureWritable(int count) {
        if (this.writerIndex + count > this.data.length) {
            this.data = Arrays.copyOf(this.data, Math.max(this.data.length * 2, this.writerIndex + count));
        }
    }

    public FriendlyByteBuf writeByte(int value) {
        ensureWritable(1);
        this.data[this.writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        // Reads past the write index are not refused here and return unwritten bytes of the array;
        // Netty throws IndexOutOfBoundsException there.
        return this.data[this.readerIndex++];
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeInt(int value) {
        writeByte(value >>> 24);
        writeByte(value >>> 16);
        writeByte(value >>> 8);
        return writeByte(value);
    }

    public int readInt() {
        return ((readByte() & 0xFF) << 24) | ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 8) | (readByte() & 0xFF);
    }

    public FriendlyByteBuf writeLong(long value) {
        writeInt((int) (value >>> 32));
        return writeInt((int) value);
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double value) {
        return writeLong(Double.doubleToLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    // ---- Minecraft's encodings ----

    /** Seven bits per byte, low group first, high bit = more follows. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte next;
        do {
            next = readByte();
            // There is no length check here; vanilla throws once a VarInt runs past five bytes.
            value |= (next & 0x7F) << shift;
            shift += 7;
        } while ((next & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf m_130077_(UUID value) {
        writeLong(value.getMostSignificantBits());
        return writeLong(value.getLeastSignificantBits());
    }

    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    /** The constant's ordinal as a VarInt. */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> enumClass) {
        return enumClass.getEnumConstants()[m_130242_()];
    }

    /** The tag tree in its binary form. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        try {
            // A null tag is not handled here; vanilla writes a single TAG_END byte for null.
            NbtIo.write(tag, asDataOutput());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return this;
    }

    public CompoundTag m_130260_() {
        // There is no null result and no size quota here; vanilla returns null when the first byte
        // is TAG_END and rejects oversized tags.
        ByteArrayInputStream stream = new ByteArrayInputStream(this.data, this.readerIndex, this.writerIndex - this.readerIndex);
        int before = stream.available();
        try {
            CompoundTag tag = NbtIo.read(new DataInputStream(stream));
            this.readerIndex += before - stream.available();
            return tag;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private DataOutput asDataOutput() {
        return new DataOutputStream(new OutputStream() {
            @Override
            public void write(int value) {
                writeByte(value);
            }
        });
    }
}
