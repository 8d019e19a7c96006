// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

/** Players: posts RenderPlayerEvent.Pre first; when a listener cancels it the vanilla model is not drawn. */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private boolean lastVanillaSkipped;

    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(slim));
    }

    @Override
    public void m_7392_(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Only Pre is posted here; vanilla also posts RenderPlayerEvent.Post after drawing, and it
        // sets per-part visibility and arm poses instead of showing every part.
        lastVanillaSkipped = MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTick, poseStack, bufferSource, packedLight));
        if (lastVanillaSkipped) {
            return;
        }
        m_7200_().m_8009_(true);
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
}
