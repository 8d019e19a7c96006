// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

/** Players: posts RenderPlayerEvent.Pre first; when a listener cancels it the vanilla model is not drawn. */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final ItemInHandRenderer itemInHandRenderer;
    private boolean lastVanillaSkipped;

    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(slim));
        this.itemInHandRenderer = context.getItemInHandRenderer();
    }

    @Override
    public void m_7392_(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        lastVanillaSkipped = MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTick, poseStack, bufferSource, packedLight));
        if (lastVanillaSkipped) {
            return;
        }
        setModelProperties(player);
        super.m_7392_(player, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /** Whether the last render call was cancelled by RenderPlayerEvent.Pre (vanilla draw skipped). */
    public boolean lastVanillaSkipped() {
        return lastVanillaSkipped;
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) {
        return player.m_108560_();
    }

    @Override
    protected void scale(AbstractClientPlayer player, PoseStack poseStack, float partialTick) {
        poseStack.m_85841_(0.9375F, 0.9375F, 0.9375F);
    }

    private void setModelProperties(AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> model = m_7200_();
        if (player.m_5833_()) {
            model.m_8009_(false);
            model.f_102808_.f_104207_ = true;
            model.f_102809_.f_104207_ = true;
            return;
        }
        model.m_8009_(true);
        model.f_102809_.f_104207_ = player.m_36170_(PlayerModelPart.HAT);
        model.f_103378_.f_104207_ = player.m_36170_(PlayerModelPart.JACKET);
        model.f_103376_.f_104207_ = player.m_36170_(PlayerModelPart.LEFT_PANTS_LEG);
        model.f_103377_.f_104207_ = player.m_36170_(PlayerModelPart.RIGHT_PANTS_LEG);
        model.f_103374_.f_104207_ = player.m_36170_(PlayerModelPart.LEFT_SLEEVE);
        model.f_103375_.f_104207_ = player.m_36170_(PlayerModelPart.RIGHT_SLEEVE);
        model.f_102817_ = player.m_6047_();
        HumanoidModel.ArmPose main = player.m_21205_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        HumanoidModel.ArmPose off = player.m_21206_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        if (player.m_5737_() == HumanoidArm.RIGHT) {
            model.f_102816_ = main;
            model.f_102815_ = off;
        } else {
            model.f_102816_ = off;
            model.f_102815_ = main;
        }
    }

    /** Held items, in the hands of the posed model. */
    @Override
    protected void renderLayers(AbstractClientPlayer player, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float partialTick) {
        boolean rightMain = player.m_5737_() == HumanoidArm.RIGHT;
        renderHeld(player, rightMain ? player.m_21205_() : player.m_21206_(), HumanoidArm.RIGHT, poseStack, bufferSource, packedLight);
        renderHeld(player, rightMain ? player.m_21206_() : player.m_21205_(), HumanoidArm.LEFT, poseStack, bufferSource, packedLight);
    }

    private void renderHeld(AbstractClientPlayer player, ItemStack stack, HumanoidArm arm, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (stack.m_41619_()) {
            return;
        }
        boolean left = arm == HumanoidArm.LEFT;
        poseStack.m_85836_();
        m_7200_().m_6002_(arm, poseStack);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        poseStack.m_252880_((left ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        itemInHandRenderer.m_269530_(player, stack,
                left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                left, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }
}
