/*
 * Stores a server-side pose for each ServerPlayer in VoxelPoseSyncManager at the end of each
 * player tick, keyed by m_20148_ with a m_46467_ value. Clone and logout events remove entries
 * under that key.
 */
package com.cyrobex.entitydamage.common;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "entity_damage")
public final class ServerPoseEvents {
    private ServerPoseEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is used, so the pose is captured once per tick after the player's
        // update.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        VoxelPoseSyncManager.setServerPose(
                player.m_20148_(),
                VoxelPoseHelper.captureAuthoritative(player),
                player.m_284548_().m_46467_()
        );
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Both the new and the original player's keys are cleared, so neither keeps a pose across
        // the clone.
        if (event.getEntity() instanceof ServerPlayer player) {
            VoxelPoseSyncManager.removeServerPose(player.m_20148_());
        }
        if (event.getOriginal() instanceof ServerPlayer original) {
            VoxelPoseSyncManager.removeServerPose(original.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        VoxelPoseSyncManager.removeServerPose(event.getEntity().m_20148_());
    }
}
