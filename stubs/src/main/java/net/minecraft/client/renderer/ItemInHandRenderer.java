// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Held items: the stand-in's entities hold none (every stack is the empty one), so there is nothing to draw. */
public class ItemInHandRenderer {
    /** renderItem */
    public void m_269530_(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
                          PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }
}
