// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {
    };

    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {
    };

    private EntityDataSerializers() {
    }
}
