// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public final class BuiltInRegistries {
    /** Reads the one entity-type registry, which Forge's ENTITY_TYPES holds. */
    public static final EntityTypeRegistry ENTITY_TYPE = new EntityTypeRegistry();

    private BuiltInRegistries() {
    }

    public static final class EntityTypeRegistry {
        private EntityTypeRegistry() {
        }

        public ResourceLocation getKey(EntityType<?> type) {
            return ForgeRegistries.ENTITY_TYPES.getKey(type);
        }
    }
}
