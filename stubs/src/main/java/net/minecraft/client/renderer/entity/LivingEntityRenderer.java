// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected final M model;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model) {
        super(context);
        this.model = model;
    }

    /** getModel */
    public M m_7200_() {
        return model;
    }

    /** Poses the model from the entity and emits it with the entity's texture. */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Unlike the vanilla renderer, this stub draws no render layers such as armor or held
        // items, posts no RenderLivingEvent and has no sleeping pose.
        poseStack.m_85836_();
        model.f_102608_ = entity.m_21324_(partialTick);
        model.f_102609_ = entity.m_20159_();
        model.f_102610_ = entity.m_6162_();
        float bodyRot = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headRot = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = Mth.m_14177_(headRot - bodyRot);
        float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        if (m_194453_(entity)) {
            headPitch *= -1.0F;
            netHeadYaw *= -1.0F;
        }
        float ageInTicks = entity.f_19797_ + partialTick;

        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyRot));
        if (entity.f_20919_ > 0) {
            // falls over sideways while dying
            float fall = (entity.f_20919_ + partialTick - 1.0F) / 20.0F * 1.6F;
            poseStack.m_252781_(Axis.f_252403_.m_252977_(Math.min(1.0F, (float) Math.sqrt(Math.max(0.0F, fall))) * 90.0F));
        } else if (m_194453_(entity)) {
            poseStack.m_252880_(0.0F, entity.m_20206_() + 0.1F, 0.0F);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        }
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        scale(entity, poseStack, partialTick);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);

        float limbSwingAmount = 0.0F;
        float limbSwing = 0.0F;
        if (!entity.m_20159_() && entity.m_6084_()) {
            limbSwingAmount = Math.min(entity.f_267362_.m_267711_(partialTick), 1.0F);
            limbSwing = entity.f_267362_.m_267590_(partialTick);
        }
        model.m_6839_(entity, limbSwing, limbSwingAmount, partialTick);
        model.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        Player viewer = Minecraft.m_91087_().f_91074_;
        if (viewer == null || !entity.m_20177_(viewer)) {
            model.renderToBuffer(poseStack, bufferSource.m_6299_(RenderType.m_110458_(m_5478_(entity))), packedLight,
                    m_115338_(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    protected void scale(T entity, PoseStack poseStack, float partialTick) {
    }

    /** getOverlayCoords: red tint while dying. */
    public static int m_115338_(LivingEntity entity, float whiteOverlayProgress) {
        // Only a dying entity is tinted red here; vanilla also tints it while its hurt time is
        // above zero.
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress), OverlayTexture.v(entity.f_20919_ > 0));
    }

    /** isEntityUpsideDown: players named Dinnerbone or Grumm. */
    public static boolean m_194453_(LivingEntity entity) {
        // Only players are checked here, with no cape check; vanilla also flips any living entity
        // that has that custom name.
        if (entity instanceof Player player) {
            String name = player.m_36316_().getName();
            return "Dinnerbone".equals(name) || "Grumm".equals(name);
        }
        return false;
    }
}
