/*
 * Renderer for any Entity subtype that draws nothing: m_7392_ is empty and does not call super,
 * and m_5478_ hands back one fixed texture location for every entity.
 */
package com.cyrobex.entitydamage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class NoopEntityRenderer<T extends Entity> extends EntityRenderer<T> {
    private static final ResourceLocation EMPTY_TEXTURE = new ResourceLocation("textures/misc/underwater.png");

    public NoopEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Invisible entity; nothing is rendered.
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        // The same location is returned for every entity, and this class never draws with it.
        return EMPTY_TEXTURE;
    }
}
