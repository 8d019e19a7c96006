// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Damage type + direct entity (e.g. the arrow) + causing entity (e.g. the shooter) + optional source position. */
public class DamageSource {
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 sourcePosition;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity, Vec3 sourcePosition) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.sourcePosition = sourcePosition;
    }

    // Factories used by the stand-in (the game's DamageSources).

    public static DamageSource arrow(Entity arrow, Entity owner) {
        return new DamageSource(DamageType.byName("arrow"), arrow, owner, null);
    }

    public static DamageSource playerAttack(Player player) {
        return new DamageSource(DamageType.byName("player_attack"), player, player, null);
    }

    /** An explosion at pos with no entity behind it. */
    public static DamageSource explosion(Vec3 pos) {
        return new DamageSource(DamageType.byName("explosion"), null, null, pos);
    }

    public static DamageSource generic() {
        return new DamageSource(DamageType.byName("generic"), null, null, null);
    }

    public static DamageSource genericKill() {
        return new DamageSource(DamageType.byName("generic_kill"), null, null, null);
    }

    /** Any known type by name ("arrow", "minecraft:explosion", "tacz:bullet" once registered). */
    public static DamageSource ofType(String name, Entity direct, Entity causing, Vec3 pos) {
        return new DamageSource(DamageType.byName(name), direct, causing, pos);
    }

    public Entity m_7640_() {
        return this.directEntity;
    }

    public Entity getDirectEntity() {
        return m_7640_();
    }

    public Entity getEntity() {
        return this.causingEntity;
    }

    /** The given position, else the direct entity's position, else null. */
    public Vec3 m_7270_() {
        if (this.sourcePosition != null) {
            return this.sourcePosition;
        }
        return this.directEntity != null ? this.directEntity.m_20182_() : null;
    }

    public Vec3 getSourcePosition() {
        return m_7270_();
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        return this.type.is(tag);
    }

    public boolean is(TagKey<DamageType> tag) {
        return m_269533_(tag);
    }
}
