// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What a renderer is built with (the renderers here need nothing from it). */
    class Context {
    }
}
