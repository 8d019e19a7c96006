// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Held items: no item models here, an item is drawn as one flat 16x16x1 pixel box from the item atlas. */
public class ItemInHandRenderer {
    private final ModelPart itemBox = ModelPart.box(0.0F, 0.0F, 0.0F, 0, 0, -8.0F, -8.0F, -0.5F, 16, 16, 1, 0.0F);

    /** renderItem */
    public void m_269530_(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
                          PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (stack.m_41619_()) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85841_(0.5F, 0.5F, 0.5F);
        itemBox.render(poseStack, bufferSource.m_6299_(RenderType.itemEntityTranslucentCull()), packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }
}
