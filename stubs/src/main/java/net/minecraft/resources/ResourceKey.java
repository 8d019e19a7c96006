// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The id of a value of type T within a registry (e.g. a dimension). One instance per (registry, location). */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    /** Internal: the key of {@code location} in the registry named {@code registryName}. */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceLocation registryName, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + " / " + location,
                ignored -> new ResourceKey<>(registryName, location));
    }

    /** Internal: the key of a dimension (registry "minecraft:dimension"). */
    public static <T> ResourceKey<T> createLevelKey(ResourceLocation location) {
        return create(new ResourceLocation("minecraft", "dimension"), location);
    }

    public ResourceLocation location() {
        return this.location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + this.registryName + " / " + this.location + "]";
    }
}
