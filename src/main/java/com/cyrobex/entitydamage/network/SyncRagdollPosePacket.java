/*
 * Carries a pose snapshot for one entity id; on receipt the client looks the id up in its current
 * level and hands the pose to that entity only if it is a PoseDamageTargetEntity.
 */
package com.cyrobex.entitydamage.network;

import com.cyrobex.entitydamage.common.VoxelPoseSnapshot;
import com.cyrobex.entitydamage.common.VoxelPoseSnapshotCodec;
import com.cyrobex.entitydamage.common.entity.PoseDamageTargetEntity;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public final class SyncRagdollPosePacket {
    private final int entityId;
    private final VoxelPoseSnapshot pose;

    public SyncRagdollPosePacket(int entityId, VoxelPoseSnapshot pose) {
        this.entityId = entityId;
        this.pose = pose;
    }

    public static void encode(SyncRagdollPosePacket packet, FriendlyByteBuf buffer) {
        // The id goes first and the VoxelPoseSnapshotCodec bytes after; decode reads them back in
        // the same order.
        buffer.m_130130_(packet.entityId);
        VoxelPoseSnapshotCodec.write(buffer, packet.pose);
    }

    public static SyncRagdollPosePacket decode(FriendlyByteBuf buffer) {
        return new SyncRagdollPosePacket(buffer.m_130242_(), VoxelPoseSnapshotCodec.read(buffer));
    }

    public static void handle(SyncRagdollPosePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.m_91087_();
            // With no client level loaded there is nothing to look the id up in, so the pose is
            // dropped.
            if (minecraft.f_91073_ == null) {
                return;
            }

            Entity entity = minecraft.f_91073_.m_6815_(packet.entityId);
            // An id with no entity, or an entity of another type, is ignored without error.
            if (entity instanceof PoseDamageTargetEntity target) {
                target.applyClientPose(packet.pose);
            }
        });
        context.setPacketHandled(true);
    }
}
