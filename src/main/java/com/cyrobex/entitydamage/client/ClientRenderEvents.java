/*
 * Client hooks that decide, for each player about to be drawn, whether to keep the vanilla model,
 * suppress it, or cancel it and draw VoxelPlayerRenderer with the player's VoxelDamageState. Along
 * the way, rendered poses are stored in VoxelPoseSyncManager, keyed by m_20148_ and stamped with
 * the level's m_46467_ value. A client tick also stores the local player's pose on every tick, and
 * logging out wipes both client-side damage states and poses.
 */
package com.cyrobex.entitydamage.client;

import com.cyrobex.entitydamage.EntityDamageMod;
import com.cyrobex.entitydamage.client.render.VoxelPlayerRenderer;
import com.cyrobex.entitydamage.common.VoxelDamageManager;
import com.cyrobex.entitydamage.common.VoxelDamageState;
import com.cyrobex.entitydamage.common.VoxelPoseSyncManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = EntityDamageMod.MODID, value = Dist.CLIENT)
public final class ClientRenderEvents {
    private ClientRenderEvents() {
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        // Players for which m_5833_ holds keep vanilla rendering and have no pose recorded.
        if (player.m_5833_()) {
            return;
        }

        // Any of these conditions cancels the render outright, so this path draws no model at all
        // for such a player.
        if (player.f_20919_ > 0 || player.m_21224_() || player.m_21223_() <= 0.0F) {
            event.setCanceled(true);
            return;
        }

        if (minecraft.f_91074_ != null && player.m_20177_(minecraft.f_91074_) && !minecraft.m_91314_(player)) {
            return;
        }

        boolean debugBoxesEnabled = minecraft.m_91290_().m_114377_();
        // This stays 0 when f_91074_ is null, so both distance checks below pass in that case.
        double distanceSqr = 0.0D;
        if (minecraft.f_91074_ != null) {
            distanceSqr = minecraft.f_91074_.m_20280_(player);
            // 81 is 9 squared, so poses are kept for players within 9 blocks and removed once they
            // move farther away, leaving no stale entry in the map.
            if (player == minecraft.f_91074_ || debugBoxesEnabled || distanceSqr <= 81.0D) {
                VoxelPoseSyncManager.setClientPose(
                        player.m_20148_(),
                        VoxelPlayerRenderer.captureRenderedPose(player, event.getRenderer(), event.getPartialTick()),
                        player.m_9236_().m_46467_()
                );
            } else {
                VoxelPoseSyncManager.removeClientPose(player.m_20148_());
            }
        }

        VoxelDamageState state = VoxelDamageManager.clientState(player.m_20148_());
        // Undamaged players keep the vanilla model unless debug boxes are on.
        if (!debugBoxesEnabled && !state.hasDamage()) {
            return;
        }

        // 18 * 18 = 324, so damaged remote players beyond 18 blocks fall back to the vanilla
        // model. The local player is never culled here.
        if (!debugBoxesEnabled && minecraft.f_91074_ != null && player != minecraft.f_91074_ && distanceSqr > (18.0D * 18.0D)) {
            return;
        }

        event.setCanceled(true);
        VoxelPlayerRenderer.render(
                player,
                event.getRenderer(),
                event.getPartialTick(),
                event.getPoseStack(),
                event.getMultiBufferSource(),
                event.getPackedLight(),
                state
        );
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing both caches keeps states and poses from one connection from carrying over into
        // the next.
        VoxelDamageManager.clearClientStates();
        VoxelPoseSyncManager.clearClientPoses();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer localPlayer = minecraft.f_91074_;
        if (localPlayer == null || minecraft.f_91073_ == null) {
            return;
        }

        // Pose capture needs a PlayerRenderer, so any other renderer for the local player skips
        // this tick.
        if (!(minecraft.m_91290_().m_114382_(localPlayer) instanceof PlayerRenderer playerRenderer)) {
            return;
        }

        VoxelPoseSyncManager.setClientPose(
                localPlayer.m_20148_(),
                VoxelPlayerRenderer.captureRenderedPose(localPlayer, playerRenderer, minecraft.m_91296_()),
                minecraft.f_91073_.m_46467_()
        );
    }
}
