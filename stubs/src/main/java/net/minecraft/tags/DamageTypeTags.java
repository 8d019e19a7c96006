// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Only the explosion tag exists here, unlike Minecraft's many tags.
 */
public final class DamageTypeTags {
    public static final TagKey<DamageType> f_268415_ =
            new TagKey<>(new ResourceLocation("minecraft", "damage_type"), new ResourceLocation("minecraft", "is_explosion"));
    public static final TagKey<DamageType> IS_EXPLOSION = f_268415_;

    private DamageTypeTags() {
    }
}
