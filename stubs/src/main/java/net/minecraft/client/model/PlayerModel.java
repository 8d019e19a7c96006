// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The player biped with its outer layer (sleeves, pants, jacket); slim arms are 3 pixels wide. */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    /** leftSleeve, rightSleeve, leftPants, rightPants, jacket */
    public final ModelPart f_103374_;
    public final ModelPart f_103375_;
    public final ModelPart f_103376_;
    public final ModelPart f_103377_;
    public final ModelPart f_103378_;

    /**
     * Builds its parts itself from fixed boxes on a 64 by 64 texture, unlike Minecraft, whose
     * constructor takes a baked root ModelPart along with the slim flag.
     */
    public PlayerModel(boolean slim) {
        super(slim ? 3 : 4, slim ? 2.5F : 2.0F);
        int armWidth = slim ? 3 : 4;
        float armY = slim ? 2.5F : 2.0F;
        f_103374_ = ModelPart.box(5.0F, armY, 0.0F, 48, 48, -1.0F, -2.0F, -2.0F, armWidth, 12, 4, 0.25F);
        f_103375_ = ModelPart.box(-5.0F, armY, 0.0F, 40, 32, slim ? -2.0F : -3.0F, -2.0F, -2.0F, armWidth, 12, 4, 0.25F);
        f_103376_ = ModelPart.box(1.9F, 12.0F, 0.0F, 0, 48, -2.0F, 0.0F, -2.0F, 4, 12, 4, 0.25F);
        f_103377_ = ModelPart.box(-1.9F, 12.0F, 0.0F, 0, 32, -2.0F, 0.0F, -2.0F, 4, 12, 4, 0.25F);
        f_103378_ = ModelPart.box(0.0F, 0.0F, 0.0F, 16, 32, -4.0F, 0.0F, -2.0F, 8, 12, 4, 0.25F);
    }

    @Override
    protected List<ModelPart> parts() {
        return List.of(f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_,
                f_103374_, f_103375_, f_103376_, f_103377_, f_103378_);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103374_.copyFrom(f_102812_);
        f_103375_.copyFrom(f_102811_);
        f_103376_.copyFrom(f_102814_);
        f_103377_.copyFrom(f_102813_);
        f_103378_.copyFrom(f_102810_);
    }
}
