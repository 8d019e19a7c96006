/*
 * Renders a DetachedBodyPartEntity by handing it to VoxelPlayerRenderer.renderDetachedBodyPart
 * with a skin texture and slim flag resolved from the entity's playerId. When the client config
 * enables it, entities beyond the configured squared maximum distance are skipped first.
 * resolveAppearance runs on every render and every m_5478_ call, preferring the PlayerInfo from
 * m_91403_ and falling back to DefaultPlayerSkin for the id.
 */
package com.cyrobex.entitydamage.client.render;

import com.cyrobex.entitydamage.client.EntityDamageClientConfig;
import com.cyrobex.entitydamage.common.entity.DetachedBodyPartEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public final class VoxelDetachedLimbRenderer extends EntityRenderer<DetachedBodyPartEntity> {
    public VoxelDetachedLimbRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(DetachedBodyPartEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (EntityDamageClientConfig.useMaxRenderDistance()) {
            Minecraft minecraft = Minecraft.m_91087_();
            double distanceSqr = minecraft.f_91063_.m_109153_().m_90583_().m_82557_(entity.m_20182_());
            if (distanceSqr > EntityDamageClientConfig.maxRenderDistanceSqr()) {
                return;
            }
        }
        SkinAppearance appearance = resolveAppearance(entity);
        // Only the low 8 bits of modelPartsMask are passed on; a mask of 0x1A3 becomes 0xA3.
        VoxelPlayerRenderer.renderDetachedBodyPart(entity, partialTick, appearance.skinTexture(), appearance.slim(), entity.modelPartsMask() & 0x0FF, poseStack, bufferSource, packedLight);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(DetachedBodyPartEntity entity) {
        return resolveAppearance(entity).skinTexture();
    }

    // Uses the owning player's skin when known, otherwise the default skin for their id
    private static SkinAppearance resolveAppearance(DetachedBodyPartEntity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        // m_91403_ may be null, in which case info stays null and the default-skin branch runs.
        PlayerInfo info = minecraft.m_91403_() != null ? minecraft.m_91403_().m_104949_(entity.playerId()) : null;
        if (info != null) {
            // "slim".equals yields false rather than throwing when the model string is null, so
            // any other or missing value selects the non-slim model.
            return new SkinAppearance(info.m_105337_(), "slim".equals(info.m_105336_()));
        }
        return new SkinAppearance(DefaultPlayerSkin.m_118627_(entity.playerId()), "slim".equals(DefaultPlayerSkin.m_118629_(entity.playerId())));
    }

    private record SkinAppearance(ResourceLocation skinTexture, boolean slim) {
    }
}
