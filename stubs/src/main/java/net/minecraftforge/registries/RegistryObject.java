// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    /**
     * Before its registry's RegisterEvent this returns null, unlike Forge, which throws.
     */
    @Override
    public T get() {
        return value;
    }

    public ResourceLocation getId() {
        return id;
    }

    void fill(T registered) {
        this.value = registered;
    }
}
