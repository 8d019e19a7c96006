// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Internal: binary form of the tag tree (type byte, payload; compounds end with TAG_END). */
public final class NbtIo {
    private NbtIo() {
    }

    /** Writes a root compound. */
    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        // No root name follows the type byte here; vanilla writes an empty name with writeUTF
        // before the payload, so these bytes differ from vanilla's.
        output.writeByte(Tag.TAG_COMPOUND);
        tag.write(output);
    }

    /** Reads what {@link #write} wrote. */
    public static CompoundTag read(DataInput input) throws IOException {
        // A root that is not a compound fails with ClassCastException here, and no root name is
        // read; vanilla throws IOException.
        return (CompoundTag) readPayload(input.readByte(), input);
    }

    private static Tag readPayload(byte type, DataInput input) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE:
                return new NumericTag(type, input.readByte());
            case Tag.TAG_INT:
                return new NumericTag(type, input.readInt());
            case Tag.TAG_FLOAT:
                return new NumericTag(type, input.readFloat());
            case Tag.TAG_DOUBLE:
                return new NumericTag(type, input.readDouble());
            case Tag.TAG_STRING:
                return new StringTag(input.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] values = new byte[input.readInt()];
                input.readFully(values);
                return new ByteArrayTag(values);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[input.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = input.readInt();
                }
                return new IntArrayTag(values);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] values = new long[input.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = input.readLong();
                }
                return new LongArrayTag(values);
            }
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int size = input.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(elementType, input));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                byte entryType;
                while ((entryType = input.readByte()) != Tag.TAG_END) {
                    String key = input.readUTF();
                    compound.m_128365_(key, readPayload(entryType, input));
                }
                return compound;
            }
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }
}
