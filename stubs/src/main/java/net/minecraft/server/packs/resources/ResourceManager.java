// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** getResource: the resource at assets/<namespace>/<path>, if any. */
    Optional<Resource> m_213713_(ResourceLocation location);
}
