// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** A kind of entity: how to create one, its box size and how far clients track it. */
public class EntityType<T extends Entity> {
    /** Players are created by the player list, not by the type. */
    public static final EntityType<Player> PLAYER = registerVanilla("player",
            Builder.<Player>m_20704_(null, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(8));
    public static final EntityType<Arrow> ARROW = registerVanilla("arrow",
            Builder.<Arrow>m_20704_(Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4));

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final int clientTrackingRange;

    public EntityType(EntityFactory<T> factory, float width, float height, int clientTrackingRange) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.clientTrackingRange = clientTrackingRange;
    }

    private static <T extends Entity> EntityType<T> registerVanilla(String name, Builder<T> builder) {
        ResourceLocation key = new ResourceLocation("minecraft", name);
        EntityType<T> type = builder.m_20712_(key.toString());
        ForgeRegistries.ENTITY_TYPES.registerInternal(key, type);
        return type;
    }

    /** Makes sure the vanilla types above exist and are registered. */
    public static void bootstrap() {
    }

    /** A new entity of this type in the level (not added to it). */
    public T m_20615_(Level level) {
        return this.factory.m_20721_(this, level);
    }

    public T create(Level level) {
        return m_20615_(level);
    }

    public float width() {
        return this.width;
    }

    public float height() {
        return this.height;
    }

    /** Tracking range in chunks (blocks = range * 16). */
    public int clientTrackingRange() {
        return this.clientTrackingRange;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    /** Only the size and the tracking range matter here; the other settings are taken and dropped. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width;
        private float height;
        private int clientTrackingRange;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> m_20702_(int chunks) {
            this.clientTrackingRange = chunks;
            return this;
        }

        public Builder<T> m_20717_(int ticks) {
            return this;
        }

        public Builder<T> m_20698_() {
            return this;
        }

        public Builder<T> m_20716_() {
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(this.factory, this.width, this.height, this.clientTrackingRange);
        }
    }
}
