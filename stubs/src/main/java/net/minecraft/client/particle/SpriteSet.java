// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    /** get: the sprite for this point of a particle's life */
    TextureAtlasSprite m_5819_(int age, int lifetime);

    /** get: a random sprite */
    TextureAtlasSprite m_213979_(RandomSource random);
}
