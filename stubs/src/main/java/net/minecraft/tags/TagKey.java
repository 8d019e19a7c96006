// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/** A named tag of a registry (registry name + tag location). */
public record TagKey<T>(ResourceLocation registry, ResourceLocation location) {
}
