// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.network;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.registries.ForgeRegistries;

public class PlayMessages {
    private PlayMessages() {
    }

    /** Made on the server when the entity is sent; handled on the client, where it makes the client copy. */
    public static class SpawnEntity implements Packet<ClientGamePacketListener> {
        /**
         * Fields keep full precision in memory; Forge encodes angles as bytes and velocity as
         * shorts clamped to 3.9 blocks per tick, so its client copy is coarser.
         */
        private final ResourceLocation typeId;
        private final int entityId;
        private final UUID uuid;
        private final double x;
        private final double y;
        private final double z;
        private final float xRot;
        private final float yRot;
        private final float headYaw;
        private final Vec3 velocity;
        private final byte[] additionalData;

        SpawnEntity(Entity entity) {
            this.typeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.getType());
            this.entityId = entity.m_19879_();
            this.uuid = entity.m_20148_();
            this.x = entity.m_20185_();
            this.y = entity.m_20186_();
            this.z = entity.m_20189_();
            this.xRot = entity.m_146909_();
            this.yRot = entity.getYRot();
            this.headYaw = entity instanceof LivingEntity living ? living.f_20885_ : this.yRot;
            this.velocity = entity.m_20184_();
            if (entity instanceof IEntityAdditionalSpawnData spawnData) {
                FriendlyByteBuf buffer = new FriendlyByteBuf();
                spawnData.writeSpawnData(buffer);
                this.additionalData = buffer.toByteArray();
            } else {
                this.additionalData = new byte[0];
            }
        }

        @Override
        public void handle(ClientGamePacketListener listener) {
            ClientLevel level = listener.level();
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
            Entity entity = type.m_20615_(level);
            entity.setId(entityId);
            entity.setUUID(uuid);
            entity.moveTo(x, y, z, yRot, xRot);
            if (entity instanceof LivingEntity living) {
                living.f_20885_ = headYaw;
                living.f_20886_ = headYaw;
                living.f_20883_ = yRot;
                living.f_20884_ = yRot;
            }
            entity.m_20256_(velocity);
            // Spawn data is read here before the entity joins the level, whereas Forge reads it
            // after adding the entity.
            if (entity instanceof IEntityAdditionalSpawnData spawnData) {
                spawnData.readSpawnData(new FriendlyByteBuf(additionalData));
            }
            level.addEntityInternal(entity);
        }
    }
}
