/*
 * Client-only mod-bus subscriber that binds a renderer factory to each of the four custom entity
 * types and a sprite-set provider to the blood drop particle. Both handlers run during Forge's
 * registration events, after the deferred registers have been filled, so the get() calls resolve.
 */
package com.cyrobex.entitydamage.client;

import com.cyrobex.entitydamage.EntityDamageMod;
import com.cyrobex.entitydamage.client.particle.BloodDropParticle;
import com.cyrobex.entitydamage.client.render.BloodDecalRenderer;
import com.cyrobex.entitydamage.client.render.NoopEntityRenderer;
import com.cyrobex.entitydamage.client.render.VoxelDetachedLimbRenderer;
import com.cyrobex.entitydamage.client.render.VoxelRagdollRenderer;
import com.cyrobex.entitydamage.common.ModEntities;
import com.cyrobex.entitydamage.common.ModParticles;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dist.CLIENT keeps this class from being subscribed on a dedicated server, where the renderer
 * classes it references are not available.
 */
@Mod.EventBusSubscriber(modid = EntityDamageMod.MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientModEvents {
    private ClientModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.PLAYER_LIMB_HITBOX.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.PLAYER_RAGDOLL.get(), VoxelRagdollRenderer::new);
        event.registerEntityRenderer(ModEntities.DETACHED_BODY_PART.get(), VoxelDetachedLimbRenderer::new);
        event.registerEntityRenderer(ModEntities.BLOOD_DECAL.get(), BloodDecalRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        // The method reference receives the particle's sprite set when the provider is created.
        event.registerSpriteSet(ModParticles.BLOOD_DROP.get(), BloodDropParticle.Provider::new);
    }
}
