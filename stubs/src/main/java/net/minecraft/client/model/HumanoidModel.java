// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/** The biped: head (+hat), body, arms and legs, pivots in model pixels (y down, feet at 24). */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    private static final float PI = (float) Math.PI;
    private static final float DEG = PI / 180.0F;

    /** head, hat, body, rightArm, leftArm, rightLeg, leftLeg */
    public final ModelPart f_102808_;
    public final ModelPart f_102809_;
    public final ModelPart f_102810_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_;
    public final ModelPart f_102814_;
    /** leftArmPose, rightArmPose */
    public ArmPose f_102815_ = ArmPose.EMPTY;
    public ArmPose f_102816_ = ArmPose.EMPTY;
    /** crouching */
    public boolean f_102817_;

    private final float armPivotY;

    public HumanoidModel() {
        this(4, 2.0F);
    }

    protected HumanoidModel(int armWidth, float armPivotY) {
        this.armPivotY = armPivotY;
        f_102808_ = ModelPart.box(0.0F, 0.0F, 0.0F, 0, 0, -4.0F, -8.0F, -4.0F, 8, 8, 8, 0.0F);
        f_102809_ = ModelPart.box(0.0F, 0.0F, 0.0F, 32, 0, -4.0F, -8.0F, -4.0F, 8, 8, 8, 0.5F);
        f_102810_ = ModelPart.box(0.0F, 0.0F, 0.0F, 16, 16, -4.0F, 0.0F, -2.0F, 8, 12, 4, 0.0F);
        f_102811_ = ModelPart.box(-5.0F, armPivotY, 0.0F, 40, 16, armWidth == 4 ? -3.0F : -2.0F, -2.0F, -2.0F, armWidth, 12, 4, 0.0F);
        f_102812_ = ModelPart.box(5.0F, armPivotY, 0.0F, 32, 48, -1.0F, -2.0F, -2.0F, armWidth, 12, 4, 0.0F);
        f_102813_ = ModelPart.box(-1.9F, 12.0F, 0.0F, 0, 16, -2.0F, 0.0F, -2.0F, 4, 12, 4, 0.0F);
        f_102814_ = ModelPart.box(1.9F, 12.0F, 0.0F, 16, 48, -2.0F, 0.0F, -2.0F, 4, 12, 4, 0.0F);
    }

    protected List<ModelPart> parts() {
        return List.of(f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_);
    }

    /** setAllVisible */
    public void m_8009_(boolean visible) {
        for (ModelPart part : parts()) {
            part.f_104207_ = visible;
        }
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        ModelPart head = f_102808_, body = f_102810_, rightArm = f_102811_, leftArm = f_102812_, rightLeg = f_102813_, leftLeg = f_102814_;
        // Unlike Minecraft's setupAnim, the stub ignores swimming and fall-flying, which there
        // change the head and limb rotations.
        head.setRotation(headPitch * DEG, netHeadYaw * DEG, 0.0F);
        body.setRotation(0.0F, 0.0F, 0.0F);
        rightArm.setPos(-5.0F, armPivotY, 0.0F);
        leftArm.setPos(5.0F, armPivotY, 0.0F);

        float swing = limbSwing * 0.6662F;
        rightArm.setRotation(Mth.m_14089_(swing + PI) * limbSwingAmount, 0.0F, 0.0F);
        leftArm.setRotation(Mth.m_14089_(swing) * limbSwingAmount, 0.0F, 0.0F);
        rightLeg.setRotation(Mth.m_14089_(swing) * 1.4F * limbSwingAmount, 0.005F, 0.005F);
        leftLeg.setRotation(Mth.m_14089_(swing + PI) * 1.4F * limbSwingAmount, -0.005F, -0.005F);

        // Nobody here rides, crouches, swings or holds an item: the arms keep the empty-handed pose.
        rightLeg.setPos(-1.9F, 12.0F, 0.0F);
        leftLeg.setPos(1.9F, 12.0F, 0.0F);
        head.setPos(0.0F, 0.0F, 0.0F);
        body.setPos(0.0F, 0.0F, 0.0F);

        // idle breathing sway of the arms
        rightArm.zRot += Mth.m_14089_(ageInTicks * 0.09F) * 0.05F + 0.05F;
        rightArm.xRot += Mth.m_14031_(ageInTicks * 0.067F) * 0.05F;
        leftArm.zRot -= Mth.m_14089_(ageInTicks * 0.09F) * 0.05F + 0.05F;
        leftArm.xRot -= Mth.m_14031_(ageInTicks * 0.067F) * 0.05F;

        f_102809_.copyFrom(head);
    }

    /** translateToHand */
    public void m_6002_(HumanoidArm arm, PoseStack poseStack) {
        (arm == HumanoidArm.LEFT ? f_102812_ : f_102811_).m_104299_(poseStack);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        // Every part is drawn at full size whatever f_102610_ holds; Minecraft's humanoid model
        // scales the head and body separately when the model is young.
        for (ModelPart part : parts()) {
            part.render(poseStack, consumer, light, overlay, red, green, blue, alpha);
        }
    }

    public enum ArmPose {
        EMPTY(false),
        ITEM(false),
        BLOCK(false),
        BOW_AND_ARROW(true),
        THROW_SPEAR(false),
        CROSSBOW_CHARGE(true),
        CROSSBOW_HOLD(true),
        SPYGLASS(false),
        TOOT_HORN(false),
        BRUSH(false);

        private final boolean twoHanded;

        ArmPose(boolean twoHanded) {
            this.twoHanded = twoHanded;
        }

        /** isTwoHanded */
        public boolean m_102897_() {
            return twoHanded;
        }
    }
}
