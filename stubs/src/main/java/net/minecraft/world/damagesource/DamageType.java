// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.damagesource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/** A damage type: its id, message id and the damage-type tags it belongs to. Known types live in a small table. */
public final class DamageType {
    private static final Map<ResourceLocation, DamageType> TYPES = new LinkedHashMap<>();

    static {
        register("minecraft:generic");
        register("minecraft:generic_kill");
        register("minecraft:magic");
        register("minecraft:fall");
        register("minecraft:in_fire");
        register("minecraft:on_fire");
        register("minecraft:lava");
        register("minecraft:out_of_world");
        register("minecraft:player_attack");
        register("minecraft:mob_attack");
        register("minecraft:arrow", DamageTypeTags.IS_PROJECTILE);
        register("minecraft:trident", DamageTypeTags.IS_PROJECTILE);
        register("minecraft:mob_projectile", DamageTypeTags.IS_PROJECTILE);
        register("minecraft:thrown", DamageTypeTags.IS_PROJECTILE);
        register("minecraft:fireball", DamageTypeTags.IS_PROJECTILE);
        register("minecraft:explosion", DamageTypeTags.IS_EXPLOSION);
        register("minecraft:player_explosion", DamageTypeTags.IS_EXPLOSION);
        register("minecraft:fireworks", DamageTypeTags.IS_EXPLOSION);
    }

    private final ResourceLocation id;
    private final Set<TagKey<DamageType>> tags;

    private DamageType(ResourceLocation id, Set<TagKey<DamageType>> tags) {
        this.id = id;
        this.tags = tags;
    }

    /** Adds (or replaces) a damage type, e.g. register("tacz:bullet", DamageTypeTags.IS_PROJECTILE). */
    @SafeVarargs
    public static DamageType register(String id, TagKey<DamageType>... tags) {
        ResourceLocation key = new ResourceLocation(id);
        DamageType type = new DamageType(key, Set.of(tags));
        TYPES.put(key, type);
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

    public ResourceLocation id() {
        return this.id;
    }

    /** Vanilla's message id: the path of the type id. */
    public String msgId() {
        return this.id.getPath();
    }

    public boolean is(TagKey<DamageType> tag) {
        return this.tags.contains(tag);
    }

    public Set<TagKey<DamageType>> tags() {
        return this.tags;
    }

    @Override
    public String toString() {
        return this.id.toString();
    }
}
