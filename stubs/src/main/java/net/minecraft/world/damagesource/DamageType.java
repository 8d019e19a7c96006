// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/** A damage type: its id and the damage-type tags it belongs to. Known types live in a small table. */
public final class DamageType {
    private static final Map<ResourceLocation, DamageType> TYPES = new LinkedHashMap<>();

    static {
        register("minecraft:generic");
        register("minecraft:generic_kill");
        register("minecraft:player_attack");
        register("minecraft:arrow");
        register("minecraft:explosion", DamageTypeTags.IS_EXPLOSION);
    }

    private final Set<TagKey<DamageType>> tags;

    private DamageType(Set<TagKey<DamageType>> tags) {
        this.tags = tags;
    }

    /** Adds a damage type, e.g. register("tacz:bullet"). */
    @SafeVarargs
    public static DamageType register(String id, TagKey<DamageType>... tags) {
        DamageType type = new DamageType(Set.of(tags));
        TYPES.put(new ResourceLocation(id), type);
        return type;
    }

    /** The type named "ns:path", or "path" in the minecraft namespace; IllegalArgumentException if unknown. */
    public static DamageType byName(String name) {
        ResourceLocation key = new ResourceLocation(name.contains(":") ? name : "minecraft:" + name);
        DamageType type = TYPES.get(key);
        if (type == null) {
            throw new IllegalArgumentException("Unknown damage type: " + name + " (known: " + TYPES.keySet() + ")");
        }
        return type;
    }

    public boolean is(TagKey<DamageType> tag) {
        return this.tags.contains(tag);
    }
}
