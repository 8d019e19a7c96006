// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** A kind of entity: how to create one, its box size and how clients track it. */
public class EntityType<T extends Entity> {
    /** Players are created by the player list, not by the type. */
    public static final EntityType<Player> PLAYER = registerVanilla("player",
            Builder.<Player>m_20704_(null, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(8).m_20717_(2));
    public static final EntityType<Arrow> ARROW = registerVanilla("arrow",
            Builder.<Arrow>m_20704_(Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(20));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final boolean summonable;
    private final boolean serializable;
    private final String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, int clientTrackingRange,
            int updateInterval, boolean summonable, boolean serializable, String descriptionId) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.summonable = summonable;
        this.serializable = serializable;
        this.descriptionId = descriptionId;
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

    /** A new entity of this type in the level (not added to it); null if the type has no factory. */
    public T m_20615_(Level level) {
        return this.factory == null ? null : this.factory.m_20721_(this, level);
    }

    public T create(Level level) {
        return m_20615_(level);
    }

    public MobCategory category() {
        return this.category;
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

    /** Ticks between position updates sent to clients. */
    public int updateInterval() {
        return this.updateInterval;
    }

    @Override
    public String toString() {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return key != null ? key.toString() : this.descriptionId;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private boolean summonable = true;
        private boolean serializable = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return m_20704_(factory, category);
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
            this.updateInterval = ticks;
            return this;
        }

        public Builder<T> m_20698_() {
            this.summonable = false;
            return this;
        }

        public Builder<T> m_20716_() {
            this.serializable = false;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(this.factory, this.category, this.width, this.height, this.clientTrackingRange,
                    this.updateInterval, this.summonable, this.serializable, id);
        }
    }
}
