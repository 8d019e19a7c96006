// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private static final ResourceLocation REGISTRY = new ResourceLocation("minecraft", "damage_type");

    public static final TagKey<DamageType> f_268415_ = create("is_explosion");
    public static final TagKey<DamageType> IS_EXPLOSION = f_268415_;
    public static final TagKey<DamageType> f_268524_ = create("is_projectile");
    public static final TagKey<DamageType> IS_PROJECTILE = f_268524_;

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.create(REGISTRY, new ResourceLocation("minecraft", name));
    }
}
