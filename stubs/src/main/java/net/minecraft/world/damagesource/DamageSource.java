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

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(DamageType type, Vec3 sourcePosition) {
        this(type, null, null, sourcePosition);
    }

    public DamageSource(DamageType type) {
        this(type, null, null, null);
    }

    // Factories used by the stand-in (the game's DamageSources).

    public static DamageSource arrow(Entity arrow, Entity owner) {
        return new DamageSource(DamageType.byName("arrow"), arrow, owner);
    }

    public static DamageSource playerAttack(Player player) {
        return new DamageSource(DamageType.byName("player_attack"), player, player);
    }

    public static DamageSource mobAttack(Entity attacker) {
        return new DamageSource(DamageType.byName("mob_attack"), attacker, attacker);
    }

    /** An explosion at pos; cause (may be null) is both the direct and the causing entity. */
    public static DamageSource explosion(Vec3 pos, Entity cause) {
        String type = cause instanceof Player ? "player_explosion" : "explosion";
        return new DamageSource(DamageType.byName(type), cause, cause, pos);
    }

    public static DamageSource generic() {
        return new DamageSource(DamageType.byName("generic"));
    }

    public static DamageSource genericKill() {
        return new DamageSource(DamageType.byName("generic_kill"));
    }

    /** Any known type by name ("arrow", "minecraft:explosion", "tacz:bullet" once registered). */
    public static DamageSource ofType(String name, Entity direct, Entity causing, Vec3 pos) {
        return new DamageSource(DamageType.byName(name), direct, causing, pos);
    }

    public DamageType type() {
        return this.type;
    }

    public Entity m_7640_() {
        return this.directEntity;
    }

    public Entity getDirectEntity() {
        return m_7640_();
    }

    public Entity m_7639_() {
        return this.causingEntity;
    }

    public Entity getEntity() {
        return m_7639_();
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

    @Override
    public String toString() {
        return "DamageSource (" + this.type.msgId() + ")";
    }
}
