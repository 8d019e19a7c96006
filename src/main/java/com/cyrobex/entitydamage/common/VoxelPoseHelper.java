/*
 * Builds a per-part pose for a player's six body parts and ray-traces into each part's voxel grid.
 * capture prefers a pose from VoxelPoseSyncManager and otherwise falls back to
 * captureAuthoritative. That method derives humanoid-model pivots and angles from player state in
 * a fixed order: head, limb swing, held-item arm poses, attack swing, crouching, idle bob, swim
 * and the TaczCompat gun pose, each step building on or overwriting the last. Every final
 * PartState becomes a PartTransform that maps world points into that part's pixel space. From
 * there it gives world bounds, a slab hitbox test and a voxel-stepping trace that asks
 * VoxelDamageState for each cell's material.
 */
package com.cyrobex.entitydamage.common;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Holds only static members; the private constructor below means it is never instantiated.
 */
public final class VoxelPoseHelper {
    private static final float MODEL_TO_WORLD_SCALE = 1.0F / 16.0F;
    /**
     * Model Y runs downward in pixels. PartTransform.create translates up by MODEL_FEET_Y/16 = 1.5
     * and flips Y, so model y 24 lands at body-local y 0 (1.5 - 24/16 = 0) and model y 0 lands 1.5
     * units above the base position.
     */
    private static final float MODEL_FEET_Y = 24.0F;

    private VoxelPoseHelper() {
    }

    /**
     * Never returns null. Both sync lookups are keyed by m_20148_() and the level's m_46467_()
     * value, and a null from either falls through to recomputing the pose from live player state.
     */
    public static BodyPose capture(Player player) {
        // The true branch turns a synced snapshot into exact-matrix transforms; the false branch
        // hands back a BodyPose the manager already holds, unchanged.
        if (player.m_9236_().m_5776_()) {
            VoxelPoseSnapshot snapshot = VoxelPoseSyncManager.clientPose(player.m_20148_(), player.m_9236_().m_46467_());
            if (snapshot != null) {
                return capture(snapshot);
            }
        } else {
            BodyPose pose = VoxelPoseSyncManager.serverPose(player.m_20148_(), player.m_9236_().m_46467_());
            if (pose != null) {
                return pose;
            }
        }
        return captureAuthoritative(player);
    }

    /**
     * Steps run in a fixed order because later ones read or overwrite fields set by earlier ones.
     * Attack reads head.xRot, crouching adds to arm pitch, swim blends from everything before it,
     * and the TaczCompat pose replaces arm angles last. Every interpolated player value is sampled
     * at partial tick 1.0.
     */
    public static BodyPose captureAuthoritative(Player player) {
        // Capped at 1 so the swing amplitudes below never exceed their base factors.
        float walkAnimationSpeed = Math.min(player.f_267362_.m_267711_(1.0F), 1.0F);
        float walkAnimationPos = player.f_267362_.m_267590_(1.0F);
        float rendererAgeInTicks = player.f_19797_ + 1.0F;
        float swimAmount = player.m_20998_(1.0F);
        // 0.017453292 is pi/180, so head yaw and pitch are stored in radians. Head yaw is taken
        // relative to f_20883_, the same yaw later used to place the whole body.
        float headYaw = Mth.m_14177_(player.m_6080_() - player.f_20883_) * 0.017453292F;
        float headPitch = player.m_146909_() * 0.017453292F;
        boolean crouching = player.m_6047_();
        boolean elytraAnimationState = player.m_21256_() > 4;
        boolean visualSwimming = player.m_6067_();

        PartState head = new PartState(0.0F, 0.0F, 0.0F);
        head.yRot = headYaw;
        // head.xRot starts at 0, so when swimming the blend runs from 0 toward -pi/4 or toward the
        // pitch. Example: swimAmount 0.5 with visualSwimming gives 0 + 0.5 * -0.785 = -0.393.
        if (elytraAnimationState) {
            head.xRot = -0.7853982F;
        } else if (swimAmount > 0.0F) {
            head.xRot = visualSwimming ? rotlerpRad(swimAmount, head.xRot, -0.7853982F) : rotlerpRad(swimAmount, head.xRot, headPitch);
        } else {
            head.xRot = headPitch;
        }

        PartState body = new PartState(0.0F, 0.0F, 0.0F);
        // Pivots are in model pixels. Arms sit at x plus or minus 5 and y 2, legs at x plus or
        // minus 1.9 and y 12.
        PartState rightArm = new PartState(-5.0F, 2.0F, 0.0F);
        PartState leftArm = new PartState(5.0F, 2.0F, 0.0F);
        PartState rightLeg = new PartState(-1.9F, 12.0F, 0.0F);
        PartState leftLeg = new PartState(1.9F, 12.0F, 0.0F);

        body.yRot = 0.0F;
        rightArm.z = 0.0F;
        rightArm.x = -5.0F;
        leftArm.z = 0.0F;
        leftArm.x = 5.0F;
        float baseLimbScale = 1.0F;
        // In the elytra state the limb divisor is the m_82556_() value of m_20184_(), divided by
        // 0.2 and cubed. Example: 0.4 becomes 2, then 8, so the swings shrink to one eighth. The
        // floor of 1 below means the divisor can only damp swings, never amplify them.
        if (elytraAnimationState) {
            baseLimbScale = (float) player.m_20184_().m_82556_();
            baseLimbScale /= 0.2F;
            baseLimbScale *= baseLimbScale * baseLimbScale;
        }
        if (baseLimbScale < 1.0F) {
            baseLimbScale = 1.0F;
        }

        // Arm amplitude is 2 * 0.5 = 1 and leg amplitude is 1.4, both scaled by walk speed and
        // divided by baseLimbScale. The right arm and left leg take the phase shifted by pi,
        // opposite to the left arm and right leg.
        rightArm.xRot = Mth.m_14089_(walkAnimationPos * 0.6662F + 3.1415927F) * 2.0F * walkAnimationSpeed * 0.5F / baseLimbScale;
        leftArm.xRot = Mth.m_14089_(walkAnimationPos * 0.6662F) * 2.0F * walkAnimationSpeed * 0.5F / baseLimbScale;
        rightArm.zRot = 0.0F;
        leftArm.zRot = 0.0F;
        rightLeg.xRot = Mth.m_14089_(walkAnimationPos * 0.6662F) * 1.4F * walkAnimationSpeed / baseLimbScale;
        leftLeg.xRot = Mth.m_14089_(walkAnimationPos * 0.6662F + 3.1415927F) * 1.4F * walkAnimationSpeed / baseLimbScale;
        rightLeg.yRot = 0.005F;
        leftLeg.yRot = -0.005F;
        rightLeg.zRot = 0.005F;
        leftLeg.zRot = -0.005F;

        // In this branch the arms keep their swing plus a -pi/5 tilt, while both legs are replaced
        // outright by fixed splayed angles.
        if (player.m_20159_()) {
            rightArm.xRot += -0.62831855F;
            leftArm.xRot += -0.62831855F;
            rightLeg.xRot = -1.4137167F;
            rightLeg.yRot = 0.31415927F;
            rightLeg.zRot = 0.07853982F;
            leftLeg.xRot = -1.4137167F;
            leftLeg.yRot = -0.31415927F;
            leftLeg.zRot = -0.07853982F;
        }

        rightArm.yRot = 0.0F;
        leftArm.yRot = 0.0F;

        // When the main hand's pose is two-handed, the off hand is cut back to EMPTY or ITEM based
        // on m_21206_().m_41619_(). A two-handed main pose therefore cannot be overwritten by a
        // second two-handed pose.
        ArmPose mainArmPose = getArmPose(player, InteractionHand.MAIN_HAND);
        ArmPose offArmPose = getArmPose(player, InteractionHand.OFF_HAND);
        if (mainArmPose.twoHanded) {
            offArmPose = player.m_21206_().m_41619_() ? ArmPose.EMPTY : ArmPose.ITEM;
        }
        // Hands are mapped to model sides, so a left-handed player's main-hand pose drives the
        // left arm.
        boolean rightHanded = player.m_5737_() == HumanoidArm.RIGHT;
        ArmPose rightArmPose = rightHanded ? mainArmPose : offArmPose;
        ArmPose leftArmPose = rightHanded ? offArmPose : mainArmPose;

        // While m_6117_() is true, only the arm on the m_7655_() hand's side gets a held-item
        // pose. The other arm keeps its swing angles.
        if (player.m_6117_()) {
            boolean mainHandActive = player.m_7655_() == InteractionHand.MAIN_HAND;
            if (mainHandActive == rightHanded) {
                poseRightArm(player, head, rightArm, leftArm, rightArmPose);
            } else {
                poseLeftArm(player, head, rightArm, leftArm, leftArmPose);
            }
        } else {
            // This is the twoHanded flag of the off-hand side's pose. The main arm is posed last
            // unless that off-hand pose is two-handed, in which case the off arm goes last.
            // Two-handed cases write both arms, so whichever runs second wins.
            boolean leftHandTwoHanded = rightHanded ? leftArmPose.twoHanded : rightArmPose.twoHanded;
            if (rightHanded != leftHandTwoHanded) {
                poseLeftArm(player, head, rightArm, leftArm, leftArmPose);
                poseRightArm(player, head, rightArm, leftArm, rightArmPose);
            } else {
                poseRightArm(player, head, rightArm, leftArm, rightArmPose);
                poseLeftArm(player, head, rightArm, leftArm, leftArmPose);
            }
        }

        // Runs after the item poses, so the swing is added on top of them rather than replaced.
        applyAttackPose(player, head, body, rightArm, leftArm);

        // Crouching tilts the body 0.5 rad, adds 0.4 to both arm pitches and lowers or moves back
        // the pivots. The else branch writes the same standing offsets the constructors used,
        // undoing nothing else.
        if (crouching) {
            body.xRot = 0.5F;
            rightArm.xRot += 0.4F;
            leftArm.xRot += 0.4F;
            rightLeg.z = 4.0F;
            leftLeg.z = 4.0F;
            rightLeg.y = 12.2F;
            leftLeg.y = 12.2F;
            head.y = 4.2F;
            body.y = 3.2F;
            leftArm.y = 5.2F;
            rightArm.y = 5.2F;
        } else {
            body.xRot = 0.0F;
            rightLeg.z = 0.0F;
            leftLeg.z = 0.0F;
            rightLeg.y = 12.0F;
            leftLeg.y = 12.0F;
            head.y = 0.0F;
            body.y = 0.0F;
            leftArm.y = 2.0F;
            rightArm.y = 2.0F;
        }

        // Both arms bob in opposite directions, except one held in the SPYGLASS pose so it stays
        // steady on the head angle.
        if (rightArmPose != ArmPose.SPYGLASS) {
            bobModelPart(rightArm, rendererAgeInTicks, 1.0F);
        }
        if (leftArmPose != ArmPose.SPYGLASS) {
            bobModelPart(leftArm, rendererAgeInTicks, -1.0F);
        }

        // Swimming blends from the fully built land pose, so it must follow crouching and the bob.
        if (swimAmount > 0.0F) {
            applySwimPose(player, head, rightArm, leftArm, rightLeg, leftLeg, swimAmount, walkAnimationPos, rendererAgeInTicks);
        }

        // Runs last among the pose steps, so a gun pose overrides the arm angles from every step
        // above.
        applyTaczPose(player, head, body, rightArm, leftArm);

        // The parts are built from the final PartState values. Body yaw is stored in BodyPose and
        // applied later when PartTransform maps world points, not baked into the matrices.
        EnumMap<VoxelBodyPart, PartTransform> parts = new EnumMap<>(VoxelBodyPart.class);
        parts.put(VoxelBodyPart.HEAD, PartTransform.create(VoxelBodyPart.HEAD, head, player.f_20883_));
        parts.put(VoxelBodyPart.BODY, PartTransform.create(VoxelBodyPart.BODY, body, player.f_20883_));
        parts.put(VoxelBodyPart.RIGHT_ARM, PartTransform.create(VoxelBodyPart.RIGHT_ARM, rightArm, player.f_20883_));
        parts.put(VoxelBodyPart.LEFT_ARM, PartTransform.create(VoxelBodyPart.LEFT_ARM, leftArm, player.f_20883_));
        parts.put(VoxelBodyPart.RIGHT_LEG, PartTransform.create(VoxelBodyPart.RIGHT_LEG, rightLeg, player.f_20883_));
        parts.put(VoxelBodyPart.LEFT_LEG, PartTransform.create(VoxelBodyPart.LEFT_LEG, leftLeg, player.f_20883_));
        return new BodyPose(parts, player.f_20883_);
    }

    /**
     * A part whose snapshot data is null is left out of the map, so BodyPose.part can return null
     * for it. Each transform gets its own Matrix4f filled from the snapshot's data.
     */
    public static BodyPose capture(VoxelPoseSnapshot snapshot) {
        EnumMap<VoxelBodyPart, PartTransform> parts = new EnumMap<>(VoxelBodyPart.class);
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelPoseSnapshot.PartData data = snapshot.part(part);
            if (data == null) {
                continue;
            }
            parts.put(part, PartTransform.createExact(part, new Matrix4f().set(data.matrixCopy())));
        }
        return new BodyPose(parts, snapshot.bodyYawDegrees());
    }

    /**
     * Does nothing when m_21324_(1.0F) is zero or less. Otherwise it twists the body, moves both
     * shoulder pivots from that twist, and adds the larger swing only to the arm on the attacking
     * side.
     */
    private static void applyAttackPose(Player player, PartState head, PartState body, PartState rightArm, PartState leftArm) {
        float attackTime = player.m_21324_(1.0F);
        if (attackTime <= 0.0F) {
            return;
        }

        // The attacking side follows the same rule as getAttackArm: m_5737_() for the main hand,
        // otherwise its m_20828_().
        HumanoidArm attackArmSide = player.f_20912_ == InteractionHand.MAIN_HAND ? player.m_5737_() : player.m_5737_().m_20828_();
        PartState attackArm = attackArmSide == HumanoidArm.RIGHT ? rightArm : leftArm;

        body.yRot = Mth.m_14031_(Mth.m_14116_(attackTime) * 6.2831855F) * 0.2F;
        // The twist sign flips for a left-side attack, so both sides mirror each other.
        if (attackArmSide == HumanoidArm.LEFT) {
            body.yRot *= -1.0F;
        }

        // The shoulder pivots are recomputed from body.yRot with radius 5, replacing the x and z
        // set earlier. applyTaczPose later resets yaw but not these pivots.
        rightArm.z = Mth.m_14031_(body.yRot) * 5.0F;
        rightArm.x = -Mth.m_14089_(body.yRot) * 5.0F;
        leftArm.z = -Mth.m_14031_(body.yRot) * 5.0F;
        leftArm.x = Mth.m_14089_(body.yRot) * 5.0F;
        rightArm.yRot += body.yRot;
        leftArm.yRot += body.yRot;
        leftArm.xRot += body.yRot;

        // Eases the progress as t = 1 - (1 - attackTime)^4. Example: attackTime 0.5 gives 1 -
        // 0.0625 = 0.9375, so the arm reaches most of its lift early.
        float t = 1.0F - attackTime;
        t *= t;
        t *= t;
        t = 1.0F - t;
        float sine = Mth.m_14031_(t * 3.1415927F);
        // Depends on head.xRot from the head step, so the swing pitch follows where the player
        // looks.
        float headFollow = Mth.m_14031_(attackTime * 3.1415927F) * -(head.xRot - 0.7F) * 0.75F;
        attackArm.xRot -= (sine * 1.2F + headFollow);
        attackArm.yRot += body.yRot * 2.0F;
        attackArm.zRot += Mth.m_14031_(attackTime * 3.1415927F) * -0.4F;
    }

    /**
     * An empty stack is always EMPTY. A use animation applies only while this hand is the
     * m_7655_() hand and m_21212_() is positive. Otherwise the hand gives CROSSBOW_HOLD for an
     * Items.f_42717_ stack passing CrossbowItem.m_40932_ when f_20911_ is false, and ITEM in every
     * other case.
     */
    private static ArmPose getArmPose(Player player, InteractionHand hand) {
        if (player.m_21120_(hand).m_41619_()) {
            return ArmPose.EMPTY;
        }
        if (player.m_7655_() == hand && player.m_21212_() > 0) {
            UseAnim useAnim = player.m_21211_().m_41780_();
            return switch (useAnim) {
                case BLOCK -> ArmPose.BLOCK;
                case BOW -> ArmPose.BOW_AND_ARROW;
                case SPEAR -> ArmPose.THROW_SPEAR;
                case CROSSBOW -> hand == player.m_7655_() ? ArmPose.CROSSBOW_CHARGE : ArmPose.ITEM;
                case SPYGLASS -> ArmPose.SPYGLASS;
                case TOOT_HORN -> ArmPose.TOOT_HORN;
                case BRUSH -> ArmPose.BRUSH;
                default -> ArmPose.ITEM;
            };
        }
        if (!player.f_20911_ && player.m_21120_(hand).m_150930_(Items.f_42717_) && CrossbowItem.m_40932_(player.m_21120_(hand))) {
            return ArmPose.CROSSBOW_HOLD;
        }
        return ArmPose.ITEM;
    }

    /**
     * ITEM, BLOCK, THROW_SPEAR and BRUSH halve the existing swing and then offset it, so walking
     * still shows at half strength. Example: swing 1.0 with ITEM gives 0.5 - 0.314 = 0.186.
     * BOW_AND_ARROW and both crossbow cases write both arms, which is why they are marked
     * twoHanded.
     */
    private static void poseRightArm(Player player, PartState head, PartState rightArm, PartState leftArm, ArmPose pose) {
        switch (pose) {
            case EMPTY -> rightArm.yRot = 0.0F;
            case BLOCK -> {
                rightArm.xRot = rightArm.xRot * 0.5F - 0.9424779F;
                rightArm.yRot = -0.5235988F;
            }
            case ITEM -> {
                rightArm.xRot = rightArm.xRot * 0.5F - 0.31415927F;
                rightArm.yRot = 0.0F;
            }
            case THROW_SPEAR -> {
                rightArm.xRot = rightArm.xRot * 0.5F - 3.1415927F;
                rightArm.yRot = 0.0F;
            }
            case BOW_AND_ARROW -> {
                rightArm.yRot = -0.1F + head.yRot;
                leftArm.yRot = 0.1F + head.yRot + 0.4F;
                rightArm.xRot = -1.5707964F + head.xRot;
                leftArm.xRot = -1.5707964F + head.xRot;
            }
            case CROSSBOW_CHARGE -> animateCrossbowCharge(rightArm, leftArm, player, true);
            case CROSSBOW_HOLD -> animateCrossbowHold(rightArm, leftArm, head, true);
            case BRUSH -> {
                rightArm.xRot = rightArm.xRot * 0.5F - 0.62831855F;
                rightArm.yRot = 0.0F;
            }
            case SPYGLASS -> {
                // Arm pitch follows the head minus a fixed lift, with a further 0.26 when
                // m_6047_() is true, then clamps to the range -2.4 to 3.3.
                rightArm.xRot = Mth.m_14036_(head.xRot - 1.9198622F - (player.m_6047_() ? 0.2617994F : 0.0F), -2.4F, 3.3F);
                rightArm.yRot = head.yRot - 0.2617994F;
            }
            case TOOT_HORN -> {
                rightArm.xRot = Mth.m_14036_(head.xRot, -1.2F, 1.2F) - 1.4835298F;
                rightArm.yRot = head.yRot - 0.5235988F;
            }
        }
    }

    /**
     * Mirrors poseRightArm with yaw offsets negated. In BOW_AND_ARROW the extra 0.4 moves to the
     * right arm as -0.4.
     */
    private static void poseLeftArm(Player player, PartState head, PartState rightArm, PartState leftArm, ArmPose pose) {
        switch (pose) {
            case EMPTY -> leftArm.yRot = 0.0F;
            case BLOCK -> {
                leftArm.xRot = leftArm.xRot * 0.5F - 0.9424779F;
                leftArm.yRot = 0.5235988F;
            }
            case ITEM -> {
                leftArm.xRot = leftArm.xRot * 0.5F - 0.31415927F;
                leftArm.yRot = 0.0F;
            }
            case THROW_SPEAR -> {
                leftArm.xRot = leftArm.xRot * 0.5F - 3.1415927F;
                leftArm.yRot = 0.0F;
            }
            case BOW_AND_ARROW -> {
                rightArm.yRot = -0.1F + head.yRot - 0.4F;
                leftArm.yRot = 0.1F + head.yRot;
                rightArm.xRot = -1.5707964F + head.xRot;
                leftArm.xRot = -1.5707964F + head.xRot;
            }
            case CROSSBOW_CHARGE -> animateCrossbowCharge(rightArm, leftArm, player, false);
            case CROSSBOW_HOLD -> animateCrossbowHold(rightArm, leftArm, head, false);
            case BRUSH -> {
                leftArm.xRot = leftArm.xRot * 0.5F - 0.62831855F;
                leftArm.yRot = 0.0F;
            }
            case SPYGLASS -> {
                leftArm.xRot = Mth.m_14036_(head.xRot - 1.9198622F - (player.m_6047_() ? 0.2617994F : 0.0F), -2.4F, 3.3F);
                leftArm.yRot = head.yRot + 0.2617994F;
            }
            case TOOT_HORN -> {
                leftArm.xRot = Mth.m_14036_(head.xRot, -1.2F, 1.2F) - 1.4835298F;
                leftArm.yRot = head.yRot + 0.5235988F;
            }
        }
    }

    /**
     * Splits phase into three windows: stroke out (0 to 14), pull (14 to 22) and return (22 to
     * 26). Java's % keeps the dividend's sign, so a negative walk position gives a negative phase,
     * which lands in the first window. The left arm blends via rotlerpRad and the right arm via
     * Mth.m_14179_.
     */
    private static void applySwimPose(
            Player player,
            PartState head,
            PartState rightArm,
            PartState leftArm,
            PartState rightLeg,
            PartState leftLeg,
            float swimAmount,
            float walkAnimationPos,
            float ageInTicks
    ) {
        float phase = walkAnimationPos % 26.0F;
        HumanoidArm attackArm = getAttackArm(player);
        // An arm on the attacking side gets weight 0 while m_21324_(1.0F) is positive, so the swim
        // stroke cannot override the attack swing on that arm.
        float rightSwim = attackArm == HumanoidArm.RIGHT && player.m_21324_(1.0F) > 0.0F ? 0.0F : swimAmount;
        float leftSwim = attackArm == HumanoidArm.LEFT && player.m_21324_(1.0F) > 0.0F ? 0.0F : swimAmount;

        // The arm strokes are skipped while m_6117_() is true, so item-use poses survive; the legs
        // below are always blended.
        if (!player.m_6117_()) {
            if (phase < 14.0F) {
                leftArm.xRot = rotlerpRad(leftSwim, leftArm.xRot, 0.0F);
                rightArm.xRot = Mth.m_14179_(rightSwim, rightArm.xRot, 0.0F);
                leftArm.yRot = rotlerpRad(leftSwim, leftArm.yRot, 3.1415927F);
                rightArm.yRot = Mth.m_14179_(rightSwim, rightArm.yRot, 3.1415927F);
                // The quadratic ratio runs from 0 at phase 0 to 1 at phase 14.
                // quadraticArmUpdate(14) is -910 + 196 = -714, and at phase 7 the ratio is -406 /
                // -714, about 0.57. The roll therefore moves from pi to pi plus or minus
                // 1.8707964.
                leftArm.zRot = rotlerpRad(leftSwim, leftArm.zRot, 3.1415927F + 1.8707964F * quadraticArmUpdate(phase) / quadraticArmUpdate(14.0F));
                rightArm.zRot = Mth.m_14179_(rightSwim, rightArm.zRot, 3.1415927F - 1.8707964F * quadraticArmUpdate(phase) / quadraticArmUpdate(14.0F));
            } else if (phase < 22.0F) {
                // Example: phase 18 gives swing (18 - 14) / 8 = 0.5.
                float swing = (phase - 14.0F) / 8.0F;
                leftArm.xRot = rotlerpRad(leftSwim, leftArm.xRot, 1.5707964F * swing);
                rightArm.xRot = Mth.m_14179_(rightSwim, rightArm.xRot, 1.5707964F * swing);
                leftArm.yRot = rotlerpRad(leftSwim, leftArm.yRot, 3.1415927F);
                rightArm.yRot = Mth.m_14179_(rightSwim, rightArm.yRot, 3.1415927F);
                leftArm.zRot = rotlerpRad(leftSwim, leftArm.zRot, 5.012389F - 1.8707964F * swing);
                // At swing 0, these roll targets equal where the first window ended: pi +
                // 1.8707964 = 5.012389 and pi - 1.8707964 = 1.2707963. At swing 1 both reach pi,
                // matching the third window, so the stroke has no jumps at window edges.
                rightArm.zRot = Mth.m_14179_(rightSwim, rightArm.zRot, 1.2707963F + 1.8707964F * swing);
            } else if (phase < 26.0F) {
                float swing = (phase - 22.0F) / 4.0F;
                leftArm.xRot = rotlerpRad(leftSwim, leftArm.xRot, 1.5707964F - 1.5707964F * swing);
                rightArm.xRot = Mth.m_14179_(rightSwim, rightArm.xRot, 1.5707964F - 1.5707964F * swing);
                leftArm.yRot = rotlerpRad(leftSwim, leftArm.yRot, 3.1415927F);
                rightArm.yRot = Mth.m_14179_(rightSwim, rightArm.yRot, 3.1415927F);
                leftArm.zRot = rotlerpRad(leftSwim, leftArm.zRot, 3.1415927F);
                rightArm.zRot = Mth.m_14179_(rightSwim, rightArm.zRot, 3.1415927F);
            }
        }

        leftLeg.xRot = Mth.m_14179_(swimAmount, leftLeg.xRot, 0.3F * Mth.m_14089_(walkAnimationPos * 0.33333334F + 3.1415927F));
        rightLeg.xRot = Mth.m_14179_(swimAmount, rightLeg.xRot, 0.3F * Mth.m_14089_(walkAnimationPos * 0.33333334F));
    }

    /**
     * The flag picks which arm is the primary one. Both arms follow head yaw and pitch with fixed
     * offsets, and the signs flip for the left-handed case.
     */
    private static void animateCrossbowHold(PartState rightArm, PartState leftArm, PartState head, boolean rightHanded) {
        PartState primary = rightHanded ? rightArm : leftArm;
        PartState secondary = rightHanded ? leftArm : rightArm;
        primary.yRot = (rightHanded ? -0.3F : 0.3F) + head.yRot;
        secondary.yRot = (rightHanded ? 0.6F : -0.6F) + head.yRot;
        primary.xRot = -1.5707964F + head.xRot + 0.1F;
        secondary.xRot = -1.5F + head.xRot;
    }

    /**
     * Progress is the clamped m_21252_() divided by the CrossbowItem.m_40939_ value, guarded to 0
     * when that value is not positive so there is no division by zero. Example: 25 and 10 give
     * 0.4. The secondary arm starts at the primary pitch and blends toward -pi/2 as progress
     * grows.
     */
    private static void animateCrossbowCharge(PartState rightArm, PartState leftArm, Player player, boolean rightHanded) {
        PartState primary = rightHanded ? rightArm : leftArm;
        PartState secondary = rightHanded ? leftArm : rightArm;
        primary.yRot = rightHanded ? -0.8F : 0.8F;
        primary.xRot = -0.97079635F;
        secondary.xRot = primary.xRot;
        float charge = CrossbowItem.m_40939_(player.m_21211_());
        float usingTicks = Mth.m_14036_(player.m_21252_(), 0.0F, charge);
        float progress = charge <= 0.0F ? 0.0F : usingTicks / charge;
        secondary.yRot = Mth.m_14179_(progress, 0.4F, 0.85F) * (rightHanded ? 1.0F : -1.0F);
        secondary.xRot = Mth.m_14179_(progress, secondary.xRot, -1.5707964F);
    }

    /**
     * direction is +1 for the right arm and -1 for the left, so the two arms bob as mirror images.
     */
    private static void bobModelPart(PartState part, float ageInTicks, float direction) {
        part.zRot += direction * (Mth.m_14089_(ageInTicks * 0.09F) * 0.05F + 0.05F);
        part.xRot += direction * Mth.m_14031_(ageInTicks * 0.067F) * 0.05F;
    }

    /**
     * Blends along the shorter way round the circle. Example: from 3.0 to -3.0, delta is -6.0,
     * which is below -pi, so it becomes 0.283. Amount 1 then gives 3.283, the same angle as -3.0
     * without a near-full turn.
     */
    private static float rotlerpRad(float amount, float from, float to) {
        float delta = (to - from) % 6.2831855F;
        if (delta < -3.1415927F) {
            delta += 6.2831855F;
        }
        if (delta >= 3.1415927F) {
            delta -= 6.2831855F;
        }
        return from + amount * delta;
    }

    /**
     * Computes value squared minus 65 times value. applySwimPose uses its ratio against the value
     * at 14 as an easing curve.
     */
    private static float quadraticArmUpdate(float value) {
        return -65.0F * value + value * value;
    }

    private static HumanoidArm getAttackArm(Player player) {
        HumanoidArm mainArm = player.m_5737_();
        return player.f_20912_ == InteractionHand.MAIN_HAND ? mainArm : mainArm.m_20828_();
    }

    /**
     * Does nothing unless TaczCompat.isMainHandGun reports true. At aim progress 0 it uses a fixed
     * ready pose. Above 0 the right-arm yaw blends from 0.3 to 0.35 and both pitches from 1.4 to
     * 1.6, all relative to the head. Body yaw is then zeroed, cancelling the attack twist.
     */
    private static void applyTaczPose(Player player, PartState head, PartState body, PartState rightArm, PartState leftArm) {
        if (!TaczCompat.isMainHandGun(player)) {
            return;
        }

        float aimProgress = Mth.m_14036_(TaczCompat.getSynAimingProgress(player), 0.0F, 1.0F);
        if (aimProgress <= 0.0F) {
            rightArm.yRot = -0.3F + head.yRot;
            leftArm.yRot = 0.8F + head.yRot;
            rightArm.xRot = -1.4F + head.xRot;
            leftArm.xRot = -1.4F + head.xRot;
        } else {
            float yawLerp = Mth.m_14179_(aimProgress, 0.3F, 0.35F);
            float pitchLerp = Mth.m_14179_(aimProgress, 1.4F, 1.6F);
            rightArm.yRot = -yawLerp + head.yRot;
            leftArm.yRot = 0.8F + head.yRot;
            rightArm.xRot = -pitchLerp + head.xRot;
            leftArm.xRot = -pitchLerp + head.xRot;
        }

        body.yRot = 0.0F;
    }

    /**
     * twoHanded drives the off-hand cutback in captureAuthoritative and which arm is posed last.
     * The three true entries are exactly the poses whose pose methods write both arms.
     */
    private enum ArmPose {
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
    }

    /**
     * Produced by the slab test in part pixel space. The local hit is sampled just past entry, and
     * step is the inward normal of the entry face. enterT and exitT are fractions of the segment
     * clamped to 0 to 1, and distanceToStart is worldHitPos.m_82557_(worldStart).
     */
    public record HitboxTraceResult(
            Vec3 worldHitPos,
            double localHitX,
            double localHitY,
            double localHitZ,
            double stepX,
            double stepY,
            double stepZ,
            double distanceToStart,
            double enterT,
            double exitT
    ) {
    }

    /**
     * distanceToBoundsSqr is the squared distance in part pixels from the point to the part's box.
     * It is 0 whenever inside is true.
     */
    public record HitboxPointMetrics(boolean inside, double distanceToBoundsSqr) {
    }

    /**
     * Works in one of two modes. When exact is false, partFromBodyLocal and bodyLocalBounds are
     * set and body yaw is applied at lookup time. When exact is true, partWorldFromPlayerLocal and
     * playerLocalBounds are set and yaw is ignored. The other pair is null in each mode, so every
     * method branches on exact before using them.
     */
    public static final class PartTransform {
        private static final float PIXELS_TO_WORLD = 1.0F / 16.0F;
        private final Matrix4f partFromBodyLocal;
        private final AABB bodyLocalBounds;
        private final Matrix4f partWorldFromPlayerLocal;
        private final AABB playerLocalBounds;
        private final boolean exact;

        private PartTransform(Matrix4f partFromBodyLocal, AABB bodyLocalBounds, Matrix4f partWorldFromPlayerLocal, AABB playerLocalBounds, boolean exact) {
            this.partFromBodyLocal = partFromBodyLocal;
            this.bodyLocalBounds = bodyLocalBounds;
            this.partWorldFromPlayerLocal = partWorldFromPlayerLocal;
            this.playerLocalBounds = playerLocalBounds;
            this.exact = exact;
        }

        /**
         * The matrix steps apply right to left to a part-pixel point: rotate Z, then Y, then X,
         * move to the pivot, scale by 1/16 with Y flipped, and lift by 1.5. Example: the right arm
         * pivot (-5, 2, 0) maps to body-local (-0.3125, 1.375, 0). The inverse is kept for mapping
         * hits back into the part.
         */
        public static PartTransform create(VoxelBodyPart part, PartState state, float bodyYaw) {
            Matrix4f bodyLocalFromPart = new Matrix4f()
                    .translate(0.0F, MODEL_FEET_Y * PIXELS_TO_WORLD, 0.0F)
                    .scale(PIXELS_TO_WORLD, -PIXELS_TO_WORLD, PIXELS_TO_WORLD)
                    .translate(state.x, state.y, state.z)
                    .rotateZYX(state.zRot, state.yRot, state.xRot);

            Matrix4f partFromBodyLocal = new Matrix4f(bodyLocalFromPart).invert();
            AABB bodyLocalBounds = computeBodyLocalBounds(part, bodyLocalFromPart);
            return new PartTransform(partFromBodyLocal, bodyLocalBounds, null, null, false);
        }

        /**
         * The given matrix maps the part's world-unit space into player-local space. Its inverse
         * serves lookups, and toPartLocalExact scales the result by 16 to reach pixels.
         */
        public static PartTransform createExact(VoxelBodyPart part, Matrix4f playerLocalFromPartWorld) {
            Matrix4f partWorldFromPlayerLocal = new Matrix4f(playerLocalFromPartWorld).invert();
            AABB playerLocalBounds = computePlayerLocalBounds(part, playerLocalFromPartWorld);
            return new PartTransform(null, null, partWorldFromPlayerLocal, playerLocalBounds, true);
        }

        /**
         * The exact mode only shifts precomputed bounds. Otherwise it rotates the eight corners of
         * the body-local box by yaw and takes their envelope, which is larger than the part when
         * yaw is not a multiple of 90 degrees.
         */
        public AABB worldBounds(Vec3 basePosition, float bodyYaw) {
            if (exact) {
                return moveBounds(playerLocalBounds, basePosition);
            }
            float yaw = bodyYaw * 0.017453292F;
            double cos = Math.cos(yaw);
            double sin = Math.sin(yaw);

            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;

            double[] xs = new double[]{bodyLocalBounds.f_82288_, bodyLocalBounds.f_82291_};
            double[] ys = new double[]{bodyLocalBounds.f_82289_, bodyLocalBounds.f_82292_};
            double[] zs = new double[]{bodyLocalBounds.f_82290_, bodyLocalBounds.f_82293_};
            for (double x : xs) {
                for (double y : ys) {
                    for (double z : zs) {
                        // The rotation matrix [[cos, sin], [sin, -cos]] is its own inverse, so
                        // toBodyLocal applies the same formula to go back. At yaw 0, body-local +z
                        // maps to world -z.
                        double worldX = x * cos + z * sin;
                        double worldZ = x * sin - z * cos;
                        double px = basePosition.f_82479_ + worldX;
                        double py = basePosition.f_82480_ + y;
                        double pz = basePosition.f_82481_ + worldZ;
                        minX = Math.min(minX, px);
                        minY = Math.min(minY, py);
                        minZ = Math.min(minZ, pz);
                        maxX = Math.max(maxX, px);
                        maxY = Math.max(maxY, py);
                        maxZ = Math.max(maxZ, pz);
                    }
                }
            }
            return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        }

        public HitboxTraceResult traceHitbox(
                VoxelBodyPart part,
                Vec3 worldStart,
                Vec3 worldEnd,
                Vec3 basePosition,
                float bodyYaw
        ) {
            // Both endpoints go through the same affine map, so a t along the part-space segment
            // is the same t along the world segment.
            Vector3f start = exact ? toPartLocalExact(worldStart, basePosition) : toPartLocal(worldStart, basePosition, bodyYaw);
            Vector3f end = exact ? toPartLocalExact(worldEnd, basePosition) : toPartLocal(worldEnd, basePosition, bodyYaw);

            return traceHitboxInternal(part, worldStart, worldEnd, start, end);
        }

        public RayTraceResult trace(
                VoxelBodyPart part,
                VoxelDamageState state,
                Vec3 worldStart,
                Vec3 worldEnd,
                Vec3 basePosition,
                float bodyYaw
        ) {
            Vector3f start = exact ? toPartLocalExact(worldStart, basePosition) : toPartLocal(worldStart, basePosition, bodyYaw);
            Vector3f end = exact ? toPartLocalExact(worldEnd, basePosition) : toPartLocal(worldEnd, basePosition, bodyYaw);

            return tracePixels(part, state, worldStart, worldEnd, start, end);
        }

        public Vec3 resolveHit(VoxelBodyPart part, Vec3 worldHitPos, Vec3 basePosition, float bodyYaw) {
            Vector3f partLocal = exact ? toPartLocalExact(worldHitPos, basePosition) : toPartLocal(worldHitPos, basePosition, bodyYaw);
            // Gives the point as coordinates on the voxel grid, measured from the part's render
            // minimum and clamped per axis to just below its size.
            return new Vec3(
                    clampVoxel(partLocal.x - part.renderMinX(), part.sizeX()),
                    clampVoxel(partLocal.y - part.renderMinY(), part.sizeY()),
                    clampVoxel(partLocal.z - part.renderMinZ(), part.sizeZ())
            );
        }

        public HitboxPointMetrics hitboxMetrics(
                VoxelBodyPart part,
                Vec3 worldPos,
                Vec3 basePosition,
                float bodyYaw
        ) {
            Vector3f partLocal = exact ? toPartLocalExact(worldPos, basePosition) : toPartLocal(worldPos, basePosition, bodyYaw);
            double minX = part.renderMinX();
            double minY = part.renderMinY();
            double minZ = part.renderMinZ();
            double maxX = minX + part.sizeX();
            double maxY = minY + part.sizeY();
            double maxZ = minZ + part.sizeZ();
            boolean inside = partLocal.x >= minX && partLocal.x <= maxX
                    && partLocal.y >= minY && partLocal.y <= maxY
                    && partLocal.z >= minZ && partLocal.z <= maxZ;
            double dx = distanceToAxis(partLocal.x, minX, maxX);
            double dy = distanceToAxis(partLocal.y, minY, maxY);
            double dz = distanceToAxis(partLocal.z, minZ, maxZ);
            return new HitboxPointMetrics(inside, dx * dx + dy * dy + dz * dz);
        }

        /**
         * Steps cell by cell through the voxel grid from the hitbox entry to its exit. Grid
         * coordinates are part pixels offset by the render minimum, so cell (0,0,0) starts at the
         * part's minimum corner and one unit is one voxel. The first non-EMPTY material wins; null
         * means the ray missed the box or crossed only EMPTY cells.
         */
        private RayTraceResult tracePixels(
                VoxelBodyPart part,
                VoxelDamageState state,
                Vec3 worldStart,
                Vec3 worldEnd,
                Vector3f start,
                Vector3f end
        ) {
            double dirX = end.x - start.x;
            double dirY = end.y - start.y;
            double dirZ = end.z - start.z;

            HitboxTraceResult hitboxTrace = traceHitboxInternal(part, worldStart, worldEnd, start, end);
            if (hitboxTrace == null) {
                return null;
            }

            double startGridX = start.x - part.renderMinX();
            double startGridY = start.y - part.renderMinY();
            double startGridZ = start.z - part.renderMinZ();
            double dirGridX = dirX;
            double dirGridY = dirY;
            double dirGridZ = dirZ;

            double currentEnterT = hitboxTrace.enterT;
            double currentExitT = hitboxTrace.exitT;
            // Samples 1e-5 of the segment past entry, but never past exit, so the first cell is
            // chosen inside the box rather than on its boundary face.
            double sampleT = Math.min(currentExitT, currentEnterT + 1.0E-5);
            int voxelX = gridIndex(startGridX + dirGridX * sampleT, part.sizeX());
            int voxelY = gridIndex(startGridY + dirGridY * sampleT, part.sizeY());
            int voxelZ = gridIndex(startGridZ + dirGridZ * sampleT, part.sizeZ());
            int stepX = stepDirection(dirGridX);
            int stepY = stepDirection(dirGridY);
            int stepZ = stepDirection(dirGridZ);
            // Each first crossing time is clamped to at least sampleT, so stepping never moves t
            // backwards.
            double nextBoundaryTAlongX = nextBoundaryT(startGridX, dirGridX, voxelX, stepX, sampleT);
            double nextBoundaryTAlongY = nextBoundaryT(startGridY, dirGridY, voxelY, stepY, sampleT);
            double nextBoundaryTAlongZ = nextBoundaryT(startGridZ, dirGridZ, voxelZ, stepZ, sampleT);
            double tDeltaX = gridDelta(dirGridX);
            double tDeltaY = gridDelta(dirGridY);
            double tDeltaZ = gridDelta(dirGridZ);
            // The inward normal starts as the hitbox entry face; after each step it becomes the
            // face just crossed.
            double inwardX = hitboxTrace.stepX;
            double inwardY = hitboxTrace.stepY;
            double inwardZ = hitboxTrace.stepZ;

            double epsilon = 1.0E-3;
            double tieEpsilon = 1.0E-7;

            // Step voxel by voxel along the ray until a non-empty voxel is reached.
            while (isInsideGrid(voxelX, voxelY, voxelZ, part) && currentEnterT <= currentExitT + tieEpsilon) {
                int index = part.index(voxelX, voxelY, voxelZ);
                VoxelHitResolver.HitMaterial material = state.materialAt(part, index);
                if (material != VoxelHitResolver.HitMaterial.EMPTY) {
                    // The hit lies at the current cell's entry t. It is nudged 1e-3 along the
                    // inward normal so that it falls inside the hit cell rather than on its face,
                    // then clamped to the grid.
                    double hitGridX = startGridX + dirGridX * currentEnterT;
                    double hitGridY = startGridY + dirGridY * currentEnterT;
                    double hitGridZ = startGridZ + dirGridZ * currentEnterT;
                    double hitT = Mth.m_14008_(currentEnterT, 0.0D, 1.0D);
                    Vec3 worldHitPos = worldStart.m_165921_(worldEnd, hitT);
                    return new RayTraceResult(
                            worldHitPos,
                            clampVoxel(hitGridX + inwardX * epsilon, part.sizeX()),
                            clampVoxel(hitGridY + inwardY * epsilon, part.sizeY()),
                            clampVoxel(hitGridZ + inwardZ * epsilon, part.sizeZ()),
                            inwardX,
                            inwardY,
                            inwardZ,
                            worldHitPos.m_82557_(worldStart),
                            material
                    );
                }

                // The nearest crossing on any axis decides the next cell. It is infinite only when
                // no axis moves, and passing the exit (with slack) ends the walk.
                double nextT = Math.min(nextBoundaryTAlongX, Math.min(nextBoundaryTAlongY, nextBoundaryTAlongZ));
                if (Double.isInfinite(nextT) || nextT > currentExitT + tieEpsilon) {
                    break;
                }

                double enterX = 0.0;
                double enterY = 0.0;
                double enterZ = 0.0;
                // Crossings within tieEpsilon of each other step together, so a ray through an
                // edge or corner moves diagonally without visiting a cell it only touches. The
                // normal records every axis crossed.
                if (nextBoundaryTAlongX <= nextT + tieEpsilon) {
                    voxelX += stepX;
                    nextBoundaryTAlongX += tDeltaX;
                    enterX = stepX;
                }
                if (nextBoundaryTAlongY <= nextT + tieEpsilon) {
                    voxelY += stepY;
                    nextBoundaryTAlongY += tDeltaY;
                    enterY = stepY;
                }
                if (nextBoundaryTAlongZ <= nextT + tieEpsilon) {
                    voxelZ += stepZ;
                    nextBoundaryTAlongZ += tDeltaZ;
                    enterZ = stepZ;
                }

                currentEnterT = nextT;
                inwardX = enterX;
                inwardY = enterY;
                inwardZ = enterZ;
            }

            return null;
        }

        /**
         * This is the slab method clipped to t in 0 to 1. The axis with the latest entry sets the
         * entry face. When no axis enters after t 0, the start is inside the box and
         * dominantInward supplies the normal. A parallel axis inside its slab adds no limit.
         */
        private HitboxTraceResult traceHitboxInternal(
                VoxelBodyPart part,
                Vec3 worldStart,
                Vec3 worldEnd,
                Vector3f start,
                Vector3f end
        ) {
            double dirX = end.x - start.x;
            double dirY = end.y - start.y;
            double dirZ = end.z - start.z;

            double minX = part.renderMinX();
            double minY = part.renderMinY();
            double minZ = part.renderMinZ();
            double maxX = minX + part.sizeX();
            double maxY = minY + part.sizeY();
            double maxZ = minZ + part.sizeZ();

            double tMin = 0.0;
            double tMax = 1.0;
            AxisStep step = null;

            AxisStep xStep = clipAxis(start.x, dirX, minX, maxX, 0);
            if (xStep == AxisStep.MISS) {
                return null;
            }
            if (xStep != null && xStep.enterT > tMin) {
                tMin = xStep.enterT;
                step = xStep;
            }
            if (xStep != null) {
                tMax = Math.min(tMax, xStep.exitT);
            }

            AxisStep yStep = clipAxis(start.y, dirY, minY, maxY, 1);
            if (yStep == AxisStep.MISS) {
                return null;
            }
            if (yStep != null && yStep.enterT > tMin) {
                tMin = yStep.enterT;
                step = yStep;
            }
            if (yStep != null) {
                tMax = Math.min(tMax, yStep.exitT);
            }

            AxisStep zStep = clipAxis(start.z, dirZ, minZ, maxZ, 2);
            if (zStep == AxisStep.MISS) {
                return null;
            }
            if (zStep != null && zStep.enterT > tMin) {
                tMin = zStep.enterT;
                step = zStep;
            }
            if (zStep != null) {
                tMax = Math.min(tMax, zStep.exitT);
            }

            // The hit is rejected if the per-axis intervals do not overlap or lie wholly before or
            // after the segment.
            if (tMin > tMax || tMax < 0.0 || tMin > 1.0) {
                return null;
            }

            double currentEnterT = Mth.m_14008_(tMin, 0.0D, 1.0D);
            double currentExitT = Mth.m_14008_(tMax, 0.0D, 1.0D);
            double sampleT = Math.min(currentExitT, currentEnterT + 1.0E-5);
            double inwardX = step != null ? step.inwardX : dominantInward(dirX, dirY, dirZ, 0);
            double inwardY = step != null ? step.inwardY : dominantInward(dirX, dirY, dirZ, 1);
            double inwardZ = step != null ? step.inwardZ : dominantInward(dirX, dirY, dirZ, 2);
            double localHitX = start.x + dirX * sampleT;
            double localHitY = start.y + dirY * sampleT;
            double localHitZ = start.z + dirZ * sampleT;
            // If the start is already inside, currentEnterT is 0, so the world hit is worldStart
            // itself.
            Vec3 worldHitPos = worldStart.m_165921_(worldEnd, currentEnterT);
            return new HitboxTraceResult(
                    worldHitPos,
                    localHitX,
                    localHitY,
                    localHitZ,
                    inwardX,
                    inwardY,
                    inwardZ,
                    worldHitPos.m_82557_(worldStart),
                    currentEnterT,
                    currentExitT
            );
        }

        /**
         * Runs world to body-local through yaw, then into part pixels through the inverted model
         * matrix; precision drops to float here.
         */
        private Vector3f toPartLocal(Vec3 worldPos, Vec3 basePosition, float bodyYaw) {
            Vec3 bodyLocal = toBodyLocal(basePosition, bodyYaw, worldPos);
            Vector3f partLocal = new Vector3f((float) bodyLocal.f_82479_, (float) bodyLocal.f_82480_, (float) bodyLocal.f_82481_);
            partFromBodyLocal.transformPosition(partLocal);
            return partLocal;
        }

        /**
         * Body yaw is not used on this path; only the offset from the base position is
         * transformed.
         */
        private Vector3f toPartLocalExact(Vec3 worldPos, Vec3 basePosition) {
            Vector3f playerLocal = new Vector3f(
                    (float) (worldPos.f_82479_ - basePosition.f_82479_),
                    (float) (worldPos.f_82480_ - basePosition.f_82480_),
                    (float) (worldPos.f_82481_ - basePosition.f_82481_)
            );
            partWorldFromPlayerLocal.transformPosition(playerLocal);
            return playerLocal.mul(16.0F);
        }

        /**
         * A near-parallel axis (direction below 1e-7) returns MISS when the start is outside the
         * slab, or null for no limit. Otherwise a positive direction enters through the min face
         * with normal +1. Example: start 0, direction 10, slab 2 to 4 gives enter 0.2, exit 0.4
         * and inward +1. MISS is a sentinel and is compared by identity.
         */
        private static AxisStep clipAxis(double start, double direction, double min, double max, int axis) {
            double epsilon = 1.0E-7;
            if (Math.abs(direction) < epsilon) {
                return (start < min || start > max) ? AxisStep.MISS : null;
            }
            double t1 = (min - start) / direction;
            double t2 = (max - start) / direction;
            double enter = Math.min(t1, t2);
            double exit = Math.max(t1, t2);
            if (exit < 0.0 || enter > 1.0) {
                return AxisStep.MISS;
            }
            double inwardX = 0.0;
            double inwardY = 0.0;
            double inwardZ = 0.0;
            boolean enteringMinFace = t1 <= t2;
            if (axis == 0) {
                inwardX = enteringMinFace ? 1.0 : -1.0;
            } else if (axis == 1) {
                inwardY = enteringMinFace ? 1.0 : -1.0;
            } else {
                inwardZ = enteringMinFace ? 1.0 : -1.0;
            }
            return new AxisStep(enter, exit, inwardX, inwardY, inwardZ);
        }

        /**
         * Examples for size 4: value -0.2 gives 0, 3.9999 gives 3, and 4.0 clamps just below 4 and
         * also gives 3.
         */
        private static int gridIndex(double value, int size) {
            return Mth.m_14045_(Mth.m_14107_(clampVoxel(value, size)), 0, size - 1);
        }

        /**
         * Uses the same 1e-7 dead zone as clipAxis and gridDelta, so an axis treated as parallel
         * there never steps here.
         */
        private static int stepDirection(double direction) {
            if (direction > 1.0E-7) {
                return 1;
            }
            if (direction < -1.0E-7) {
                return -1;
            }
            return 0;
        }

        /**
         * The next boundary is voxel + 1 when moving positive and voxel when moving negative.
         * Example: start 0.5, direction 4, voxel 0 gives (1 - 0.5) / 4 = 0.125.
         */
        private static double nextBoundaryT(double start, double direction, int voxel, int step, double minT) {
            if (step == 0 || Math.abs(direction) < 1.0E-7) {
                return Double.POSITIVE_INFINITY;
            }
            double boundary = step > 0 ? voxel + 1.0 : voxel;
            double t = (boundary - start) / direction;
            if (t < minT) {
                t = minT;
            }
            return t;
        }

        /**
         * Gives the t per cell. Direction is the whole segment's extent, so direction 4 crosses a
         * cell every 0.25.
         */
        private static double gridDelta(double direction) {
            return Math.abs(direction) < 1.0E-7 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / direction);
        }

        private static boolean isInsideGrid(int x, int y, int z, VoxelBodyPart part) {
            return x >= 0 && x < part.sizeX()
                    && y >= 0 && y < part.sizeY()
                    && z >= 0 && z < part.sizeZ();
        }

        /**
         * Ties go to X, then Y. Example: direction (1, -3, 2) picks Y with sign -1, matching
         * clipAxis, where the normal sign follows the direction.
         */
        private static double dominantInward(double dirX, double dirY, double dirZ, int axis) {
            double absX = Math.abs(dirX);
            double absY = Math.abs(dirY);
            double absZ = Math.abs(dirZ);
            if (absX >= absY && absX >= absZ) {
                return axis == 0 ? Math.signum(dirX) : 0.0;
            }
            if (absY >= absZ) {
                return axis == 1 ? Math.signum(dirY) : 0.0;
            }
            return axis == 2 ? Math.signum(dirZ) : 0.0;
        }

        /**
         * MISS has an empty interval, with enter at positive infinity and exit at negative
         * infinity, and a zero normal.
         */
        private record AxisStep(double enterT, double exitT, double inwardX, double inwardY, double inwardZ) {
            private static final AxisStep MISS = new AxisStep(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, 0.0, 0.0, 0.0);
        }

        private static AABB moveBounds(AABB bounds, Vec3 offset) {
            return new AABB(
                    bounds.f_82288_ + offset.f_82479_,
                    bounds.f_82289_ + offset.f_82480_,
                    bounds.f_82290_ + offset.f_82481_,
                    bounds.f_82291_ + offset.f_82479_,
                    bounds.f_82292_ + offset.f_82480_,
                    bounds.f_82293_ + offset.f_82481_
            );
        }

        /**
         * The part's box is built in world units (pixels / 16), to match the space the exact
         * matrix expects; the envelope of its eight transformed corners is taken.
         */
        private static AABB computePlayerLocalBounds(VoxelBodyPart part, Matrix4f playerLocalFromPartWorld) {
            float minX = part.renderMinX() * PIXELS_TO_WORLD;
            float minY = part.renderMinY() * PIXELS_TO_WORLD;
            float minZ = part.renderMinZ() * PIXELS_TO_WORLD;
            float maxX = minX + part.sizeX() * PIXELS_TO_WORLD;
            float maxY = minY + part.sizeY() * PIXELS_TO_WORLD;
            float maxZ = minZ + part.sizeZ() * PIXELS_TO_WORLD;

            float[] xs = new float[]{minX, maxX};
            float[] ys = new float[]{minY, maxY};
            float[] zs = new float[]{minZ, maxZ};

            double outMinX = Double.POSITIVE_INFINITY;
            double outMinY = Double.POSITIVE_INFINITY;
            double outMinZ = Double.POSITIVE_INFINITY;
            double outMaxX = Double.NEGATIVE_INFINITY;
            double outMaxY = Double.NEGATIVE_INFINITY;
            double outMaxZ = Double.NEGATIVE_INFINITY;

            for (float x : xs) {
                for (float y : ys) {
                    for (float z : zs) {
                        Vector3f point = new Vector3f(x, y, z);
                        playerLocalFromPartWorld.transformPosition(point);
                        outMinX = Math.min(outMinX, point.x);
                        outMinY = Math.min(outMinY, point.y);
                        outMinZ = Math.min(outMinZ, point.z);
                        outMaxX = Math.max(outMaxX, point.x);
                        outMaxY = Math.max(outMaxY, point.y);
                        outMaxZ = Math.max(outMaxZ, point.z);
                    }
                }
            }
            return new AABB(outMinX, outMinY, outMinZ, outMaxX, outMaxY, outMaxZ);
        }

        /**
         * The box is built in pixels because bodyLocalFromPart already applies the 1/16 scale.
         */
        private static AABB computeBodyLocalBounds(VoxelBodyPart part, Matrix4f bodyLocalFromPart) {
            float minX = part.renderMinX();
            float minY = part.renderMinY();
            float minZ = part.renderMinZ();
            float maxX = minX + part.sizeX();
            float maxY = minY + part.sizeY();
            float maxZ = minZ + part.sizeZ();

            float[] xs = new float[]{minX, maxX};
            float[] ys = new float[]{minY, maxY};
            float[] zs = new float[]{minZ, maxZ};

            double outMinX = Double.POSITIVE_INFINITY;
            double outMinY = Double.POSITIVE_INFINITY;
            double outMinZ = Double.POSITIVE_INFINITY;
            double outMaxX = Double.NEGATIVE_INFINITY;
            double outMaxY = Double.NEGATIVE_INFINITY;
            double outMaxZ = Double.NEGATIVE_INFINITY;

            for (float x : xs) {
                for (float y : ys) {
                    for (float z : zs) {
                        Vector3f point = new Vector3f(x, y, z);
                        bodyLocalFromPart.transformPosition(point);
                        outMinX = Math.min(outMinX, point.x);
                        outMinY = Math.min(outMinY, point.y);
                        outMinZ = Math.min(outMinZ, point.z);
                        outMaxX = Math.max(outMaxX, point.x);
                        outMaxY = Math.max(outMaxY, point.y);
                        outMaxZ = Math.max(outMaxZ, point.z);
                    }
                }
            }
            return new AABB(outMinX, outMinY, outMinZ, outMaxX, outMaxY, outMaxZ);
        }

        private static double distanceToAxis(double value, double min, double max) {
            if (value < min) {
                return min - value;
            }
            if (value > max) {
                return value - max;
            }
            return 0.0;
        }
    }

    /**
     * A mutable pivot in model pixels plus angles in radians, edited in place by the pose steps.
     */
    private static final class PartState {
        private float x;
        private float y;
        private float z;
        private float xRot;
        private float yRot;
        private float zRot;

        private PartState(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private PartState(float x, float y, float z, float xRot, float yRot, float zRot) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.xRot = xRot;
            this.yRot = yRot;
            this.zRot = zRot;
        }
    }

    /**
     * part returns null for any part missing from the map, which can happen with snapshot-built
     * poses.
     */
    public record BodyPose(Map<VoxelBodyPart, PartTransform> parts, float bodyYawDegrees) {
        public PartTransform part(VoxelBodyPart part) {
            return parts.get(part);
        }
    }

    /**
     * voxelX to voxelZ are fractional grid coordinates inside the hit cell, and step is the face
     * normal through which that cell was entered.
     */
    public record RayTraceResult(
            Vec3 worldHitPos,
            double voxelX,
            double voxelY,
            double voxelZ,
            double stepX,
            double stepY,
            double stepZ,
            double distanceToStart,
            VoxelHitResolver.HitMaterial material
    ) {
    }

    private static Vec3 toBodyLocal(Player player, Vec3 worldHitPos) {
        return toBodyLocal(player.m_20182_(), player.f_20883_, worldHitPos);
    }

    /**
     * Applies the same self-inverse yaw rotation as worldBounds. Example: at yaw 90, localX is
     * about the relative z and localZ about the relative x.
     */
    private static Vec3 toBodyLocal(Vec3 basePosition, float bodyYaw, Vec3 worldHitPos) {
        Vec3 relative = worldHitPos.m_82546_(basePosition);
        float yaw = bodyYaw * 0.017453292F;
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        double localX = relative.f_82479_ * cos + relative.f_82481_ * sin;
        double localZ = relative.f_82479_ * sin - relative.f_82481_ * cos;
        return new Vec3(localX, relative.f_82480_, localZ);
    }

    /**
     * With an int argument Java picks the float overload of Math.nextDown, giving the largest
     * float below size. Example: size 8 gives 7.9999995, so a later floor yields at most 7; -1
     * clamps to 0.
     */
    private static double clampVoxel(double value, int size) {
        return Math.max(0.0D, Math.min(value, Math.nextDown(size)));
    }
}
