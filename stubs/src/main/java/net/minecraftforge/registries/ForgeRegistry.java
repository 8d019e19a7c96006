// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Two-way map id <-> value, in registration order. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    @Override
    public ResourceLocation getKey(V value) {
        return byValue.get(value);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return byKey.get(key);
    }

    /**
     * Overwrites a taken id silently, whereas Forge rejects a second value under one id.
     */
    @Override
    public void registerInternal(ResourceLocation key, V value) {
        byKey.put(key, value);
        byValue.put(value, key);
    }
}
