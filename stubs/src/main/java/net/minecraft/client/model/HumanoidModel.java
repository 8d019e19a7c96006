// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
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
        head.setRotation(headPitch * DEG, netHeadYaw * DEG, 0.0F);
        body.setRotation(0.0F, 0.0F, 0.0F);
        rightArm.setPos(-5.0F, armPivotY, 0.0F);
        leftArm.setPos(5.0F, armPivotY, 0.0F);

        float swing = limbSwing * 0.6662F;
        rightArm.setRotation(Mth.m_14089_(swing + PI) * limbSwingAmount, 0.0F, 0.0F);
        leftArm.setRotation(Mth.m_14089_(swing) * limbSwingAmount, 0.0F, 0.0F);
        rightLeg.setRotation(Mth.m_14089_(swing) * 1.4F * limbSwingAmount, 0.005F, 0.005F);
        leftLeg.setRotation(Mth.m_14089_(swing + PI) * 1.4F * limbSwingAmount, -0.005F, -0.005F);

        if (f_102609_) {
            rightArm.xRot -= PI / 5.0F;
            leftArm.xRot -= PI / 5.0F;
            rightLeg.setRotation(-1.4137167F, PI / 10.0F, 0.07853982F);
            leftLeg.setRotation(-1.4137167F, -PI / 10.0F, -0.07853982F);
        }

        poseArm(f_102816_, rightArm, leftArm, 1.0F);
        poseArm(f_102815_, leftArm, rightArm, -1.0F);
        swingAttackArm(entity);

        if (f_102817_) {
            body.xRot = 0.5F;
            rightArm.xRot += 0.4F;
            leftArm.xRot += 0.4F;
            rightLeg.setPos(-1.9F, 12.2F, 4.0F);
            leftLeg.setPos(1.9F, 12.2F, 4.0F);
            head.setPos(0.0F, 4.2F, 0.0F);
            body.setPos(0.0F, 3.2F, 0.0F);
            rightArm.y = armPivotY + 3.2F;
            leftArm.y = armPivotY + 3.2F;
        } else {
            rightLeg.setPos(-1.9F, 12.0F, 0.0F);
            leftLeg.setPos(1.9F, 12.0F, 0.0F);
            head.setPos(0.0F, 0.0F, 0.0F);
            body.setPos(0.0F, 0.0F, 0.0F);
        }

        // idle breathing sway of the arms
        rightArm.zRot += Mth.m_14089_(ageInTicks * 0.09F) * 0.05F + 0.05F;
        rightArm.xRot += Mth.m_14031_(ageInTicks * 0.067F) * 0.05F;
        leftArm.zRot -= Mth.m_14089_(ageInTicks * 0.09F) * 0.05F + 0.05F;
        leftArm.xRot -= Mth.m_14031_(ageInTicks * 0.067F) * 0.05F;

        f_102809_.copyFrom(head);
    }

    // side: 1 for the right arm, -1 for the left arm
    private void poseArm(ArmPose pose, ModelPart arm, ModelPart other, float side) {
        ModelPart head = f_102808_;
        switch (pose) {
            case EMPTY -> arm.yRot = 0.0F;
            case ITEM -> {
                arm.xRot = arm.xRot * 0.5F - PI / 10.0F;
                arm.yRot = 0.0F;
            }
            case BLOCK -> {
                arm.xRot = arm.xRot * 0.5F - 0.9424779F;
                arm.yRot = -side * PI / 6.0F;
            }
            case THROW_SPEAR -> {
                arm.xRot = arm.xRot * 0.5F - PI;
                arm.yRot = 0.0F;
            }
            case BOW_AND_ARROW, CROSSBOW_HOLD, CROSSBOW_CHARGE -> {
                arm.yRot = -side * 0.1F + head.yRot;
                other.yRot = side * 0.5F + head.yRot;
                arm.xRot = -PI / 2.0F + head.xRot;
                other.xRot = -PI / 2.0F + head.xRot;
            }
            case SPYGLASS -> {
                arm.xRot = Mth.m_14036_(head.xRot - 1.9198622F - (f_102817_ ? 0.2617994F : 0.0F), -2.4F, 3.3F);
                arm.yRot = head.yRot - side * 0.2617994F;
            }
            case TOOT_HORN -> {
                arm.xRot = Mth.m_14036_(head.xRot, -1.2F, 1.2F) - 1.4835298F;
                arm.yRot = head.yRot - side * PI / 6.0F;
            }
            case BRUSH -> {
                arm.xRot = arm.xRot * 0.5F - PI / 5.0F;
                arm.yRot = 0.0F;
            }
        }
    }

    private void swingAttackArm(T entity) {
        float attack = f_102608_;
        if (attack <= 0.0F) {
            return;
        }
        HumanoidArm side = entity.f_20912_ == InteractionHand.OFF_HAND ? entity.m_5737_().m_20828_() : entity.m_5737_();
        ModelPart body = f_102810_;
        body.yRot = Mth.m_14031_(Mth.m_14116_(attack) * PI * 2.0F) * 0.2F * (side == HumanoidArm.LEFT ? -1.0F : 1.0F);
        f_102811_.z = Mth.m_14031_(body.yRot) * 5.0F;
        f_102811_.x = -Mth.m_14089_(body.yRot) * 5.0F;
        f_102812_.z = -Mth.m_14031_(body.yRot) * 5.0F;
        f_102812_.x = Mth.m_14089_(body.yRot) * 5.0F;
        f_102811_.yRot += body.yRot;
        f_102812_.yRot += body.yRot;
        f_102812_.xRot += body.yRot;
        float eased = 1.0F - (1.0F - attack) * (1.0F - attack) * (1.0F - attack) * (1.0F - attack);
        ModelPart arm = side == HumanoidArm.LEFT ? f_102812_ : f_102811_;
        arm.xRot -= Mth.m_14031_(eased * PI) * 1.2F + Mth.m_14031_(attack * PI) * -(f_102808_.xRot - 0.7F) * 0.75F;
        arm.yRot += body.yRot * 2.0F;
        arm.zRot += Mth.m_14031_(attack * PI) * -0.4F;
    }

    /** translateToHand */
    public void m_6002_(HumanoidArm arm, PoseStack poseStack) {
        (arm == HumanoidArm.LEFT ? f_102812_ : f_102811_).m_104299_(poseStack);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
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
