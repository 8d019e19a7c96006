// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {
        @Override
        public void write(FriendlyByteBuf buf, Integer value) {
            buf.m_130130_(value);
        }

        @Override
        public Integer read(FriendlyByteBuf buf) {
            return buf.m_130242_();
        }
    };
    public static final EntityDataSerializer<Integer> INT = f_135028_;

    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {
        @Override
        public void write(FriendlyByteBuf buf, Float value) {
            buf.writeFloat(value);
        }

        @Override
        public Float read(FriendlyByteBuf buf) {
            return buf.readFloat();
        }
    };

    private EntityDataSerializers() {
    }
}
