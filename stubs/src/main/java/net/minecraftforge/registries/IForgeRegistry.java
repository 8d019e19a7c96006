// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {

    ResourceLocation getKey(V value);

    V getValue(ResourceLocation key);

    /** Internal: puts a value under its id (vanilla values at startup, mod values from RegisterEvent). */
    void registerInternal(ResourceLocation key, V value);
}
