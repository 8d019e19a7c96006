/*
 * Creates the mod's one Forge SimpleChannel and registers both packet types on it; register must
 * run on both sides before any packet is sent, because the channel knows no message type until
 * then.
 */
package com.cyrobex.entitydamage.network;

import com.cyrobex.entitydamage.EntityDamageMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class EntityDamageNetwork {
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Each side accepts the other only when its version string equals "1" exactly.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(EntityDamageMod.MODID, "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    private EntityDamageNetwork() {
    }

    public static void register() {
        // Ids follow registration order (damage packet 0, pose packet 1), so both sides must
        // register in this order.
        int id = 0;
        CHANNEL.registerMessage(
                id++,
                SyncPlayerDamagePacket.class,
                SyncPlayerDamagePacket::encode,
                SyncPlayerDamagePacket::decode,
                SyncPlayerDamagePacket::handle
        );
        CHANNEL.registerMessage(
                id++,
                SyncRagdollPosePacket.class,
                SyncRagdollPosePacket::encode,
                SyncRagdollPosePacket::decode,
                SyncRagdollPosePacket::handle
        );
    }
}
