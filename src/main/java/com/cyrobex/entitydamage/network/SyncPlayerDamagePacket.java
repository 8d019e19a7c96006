/*
 * Carries one player's damage state as a UUID plus an NBT compound; on receipt it is rebuilt with
 * VoxelDamageState.load and stored through VoxelDamageManager.setClientState.
 */
package com.cyrobex.entitydamage.network;

import com.cyrobex.entitydamage.common.VoxelDamageManager;
import com.cyrobex.entitydamage.common.VoxelDamageState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class SyncPlayerDamagePacket {
    private final UUID playerId;
    private final CompoundTag data;

    public SyncPlayerDamagePacket(UUID playerId, CompoundTag data) {
        this.playerId = playerId;
        this.data = data;
    }

    public static void encode(SyncPlayerDamagePacket packet, FriendlyByteBuf buffer) {
        // decode reads the UUID and then the compound, so the write order here must stay the same.
        buffer.m_130077_(packet.playerId);
        buffer.m_130079_(packet.data);
    }

    public static SyncPlayerDamagePacket decode(FriendlyByteBuf buffer) {
        return new SyncPlayerDamagePacket(buffer.m_130259_(), buffer.m_130260_());
    }

    public static void handle(SyncPlayerDamagePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork moves the load and store onto the main game thread, since Forge runs this
        // handler on a network thread.
        context.enqueueWork(() -> VoxelDamageManager.setClientState(packet.playerId, VoxelDamageState.load(packet.data)));
        context.setPacketHandled(true);
    }
}
