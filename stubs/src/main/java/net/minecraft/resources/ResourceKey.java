// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.resources;

/** The id of a value of type T within a registry (e.g. a dimension). */
public record ResourceKey<T>(ResourceLocation registryName, ResourceLocation location) {
}
