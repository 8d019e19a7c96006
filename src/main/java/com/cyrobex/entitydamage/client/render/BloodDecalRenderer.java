/*
 * Draws a BloodDecalEntity as one tinted, textured quad, skipped beyond a fixed distance. The quad
 * is built flat in the y = 0 plane around the origin. orientToFace first moves and turns the pose
 * toward the entity's face, and then the entity's own rotation is applied. emit writes the four
 * corners with a shared colour derived from shade and the entity's alpha.
 */
package com.cyrobex.entitydamage.client.render;

import com.cyrobex.entitydamage.common.entity.BloodDecalEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class BloodDecalRenderer extends EntityRenderer<BloodDecalEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("entity_damage", "textures/entity/blood_decal.png");
    private static final double MAX_RENDER_DISTANCE_SQR = 18.0D * 18.0D;

    public BloodDecalRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(BloodDecalEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Compares squared distance against 18 * 18 = 324, so a decal more than 18 units from the
        // position read through f_91063_ is not drawn.
        if (minecraft.f_91063_.m_109153_().m_90583_().m_82557_(entity.m_20182_()) > MAX_RENDER_DISTANCE_SQR) {
            return;
        }

        var consumer = bufferSource.m_6299_(RenderType.m_110473_(TEXTURE));
        poseStack.m_85836_();
        orientToFace(entity, poseStack);
        // Applied after orientToFace, so it acts in the face-oriented local frame rather than the
        // world frame.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.rotationDegrees()));

        float sx = entity.sizeX();
        float sz = entity.sizeZ();

        // sizeX and sizeZ act as half-extents: the quad spans -sx..sx and -sz..sz, so sizeX 0.5
        // gives a width of 1.0.
        float minX = -sx;
        float maxX = sx;
        float minZ = -sz;
        float maxZ = sz;

        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();

        int baseColor = 0x6A0505;
        float shade = entity.shade();
        // Base 0x6A0505 yields channel bytes 106, 5 and 5. Shade scales red fully, but for shade
        // in 0..1 green stays within 0.92..1.0 of its base and blue within 0.88..1.0; shade 0
        // gives r = 0 and g ≈ 0.018.
        float r = ((baseColor >> 16) & 0xFF) / 255.0F * shade;
        float g = ((baseColor >> 8) & 0xFF) / 255.0F * (0.92F + shade * 0.08F);
        float b = (baseColor & 0xFF) / 255.0F * (0.88F + shade * 0.12F);

        // Corners run minX/minZ, maxX/minZ, maxX/maxZ, minX/maxZ in one loop around the quad, with
        // v = 1 on the minZ edge and v = 0 on the maxZ edge so the texture spans the whole quad.
        emit(consumer, pose, normal, minX, 0.0F, minZ, 0.0F, 1.0F, packedLight, r, g, b, entity.alpha());
        emit(consumer, pose, normal, maxX, 0.0F, minZ, 1.0F, 1.0F, packedLight, r, g, b, entity.alpha());
        emit(consumer, pose, normal, maxX, 0.0F, maxZ, 1.0F, 0.0F, packedLight, r, g, b, entity.alpha());
        emit(consumer, pose, normal, minX, 0.0F, maxZ, 0.0F, 0.0F, packedLight, r, g, b, entity.alpha());

        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(BloodDecalEntity entity) {
        return TEXTURE;
    }

    // Offsets the quad slightly off the surface and rotates it to lie flat on the given face
    private static void orientToFace(BloodDecalEntity entity, PoseStack poseStack) {
        // UP gets only the offset, since the quad is already built flat in y = 0 with normal (0,
        // 1, 0).
        switch (entity.face()) {
            case DOWN -> {
                poseStack.m_85837_(0.0D, -0.01D, 0.0D);
                poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0F));
            }
            case NORTH -> {
                poseStack.m_85837_(0.0D, 0.0D, -0.01D);
                poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            }
            case SOUTH -> {
                poseStack.m_85837_(0.0D, 0.0D, 0.01D);
                poseStack.m_252781_(Axis.f_252495_.m_252977_(90.0F));
            }
            case WEST -> {
                poseStack.m_85837_(-0.01D, 0.0D, 0.0D);
                poseStack.m_252781_(Axis.f_252393_.m_252977_(90.0F));
            }
            case EAST -> {
                poseStack.m_85837_(0.01D, 0.0D, 0.0D);
                poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F));
            }
            case UP -> poseStack.m_85837_(0.0D, 0.01D, 0.0D);
        }
    }

    /**
     * Writes one vertex: position through pose, the tint and alpha, u/v, the fixed overlay
     * f_118083_, packedLight, and normal (0, 1, 0) through the normal matrix.
     */
    private static void emit(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, float x, float y, float z, float u, float v, int packedLight, float r, float g, float b, float a) {
        consumer.m_252986_(pose, x, y, z)
                .m_85950_(r, g, b, a)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }
}
