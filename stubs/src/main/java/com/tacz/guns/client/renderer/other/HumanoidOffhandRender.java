// Stand-in for TACZ, written from this mod's calls.
package com.tacz.guns.client.renderer.other;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

/** Draws the guns a humanoid carries but does not hold (on its back / hip) in third person. */
public final class HumanoidOffhandRender {
    private HumanoidOffhandRender() {
    }

    /** The stand-in has no gun items or gun models, so there is never anything to draw here. */
    public static void renderGun(LivingEntity entity, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }
}
