// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

/** Writes, reads and copies one kind of synched value. */
public interface EntityDataSerializer<T> {
    void write(FriendlyByteBuf buf, T value);

    T read(FriendlyByteBuf buf);

    default T copy(T value) {
        return value;
    }

    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
