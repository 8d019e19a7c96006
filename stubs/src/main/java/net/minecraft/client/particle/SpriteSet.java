// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    /** get: a random sprite */
    TextureAtlasSprite m_213979_(RandomSource random);
}
