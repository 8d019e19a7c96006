/*
 * Builds and drives a PhysX ragdoll of six boxes (body, head, two arms, two legs) from a player's
 * feet position, yaw, crouch state and motion, with the body as parent of five D6 joints. Each
 * part's PartState caches its actor pose from the last two samples. beginTick moves current into
 * previous, then captureCurrentState reads the new pose, so the pair gives per-tick velocity for
 * entity sync and the pose for snapshots. Impulses, detaching limbs, bounds and snapshots all go
 * through parts(), which skips detached parts. destroy releases joints before actors.
 */
package com.cyrobex.entitydamage.common.physx;

import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelPoseSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import physx.PxTopLevelFunctions;
import physx.common.PxQuat;
import physx.common.PxTransform;
import physx.common.PxVec3;
import physx.extensions.PxD6AxisEnum;
import physx.extensions.PxD6Joint;
import physx.extensions.PxD6MotionEnum;
import physx.extensions.PxJoint;
import physx.extensions.PxJointAngularLimitPair;
import physx.extensions.PxJointLimitCone;
import physx.extensions.PxRigidBodyExt;
import physx.extensions.PxSpring;
import physx.geometry.PxBoxGeometry;
import physx.physics.PxConstraintFlagEnum;
import physx.physics.PxFilterData;
import physx.physics.PxForceModeEnum;
import physx.physics.PxRigidBodyFlagEnum;
import physx.physics.PxRigidDynamic;
import physx.physics.PxShape;
import physx.physics.PxShapeFlagEnum;
import physx.physics.PxShapeFlags;

public final class PlayerRagdollRig implements PhysicsBoundsProvider {
    /**
     * Used only in toSnapshot, where x and y are scaled by its negative and z by it.
     */
    public static final double MODEL_SCALE = 0.9375;

    /**
     * Unit for box sizes and anchor offsets; for example the body box is 8, 12 and 4 units, that
     * is 0.46875 by 0.703125 by 0.234375.
     */
    private static final double PIXEL = 0.05859375;
    /**
     * Group and mask are written as the first two words of both the simulation and the query
     * filter data of every part shape.
     */
    private static final int DYNAMIC_GROUP = 2;
    private static final int DYNAMIC_MASK = 23;
    /**
     * Passed to updateMassAndInertia, so mass follows box volume; the body box is about 0.0772
     * cubic units, giving a mass near 0.0425.
     */
    private static final float INITIAL_DENSITY = 0.55F;
    private static final float CONTACT_REPORT_THRESHOLD = 0.25F;
    /**
     * Serves as both swing cone half-angles and as the symmetric twist range of -78 to +78 degrees
     * on every joint.
     */
    private static final float JOINT_LIMIT_RADIANS = (float) Math.toRadians(78.0);
    /**
     * Stiffness and damping of the spring attached to both limits, which makes them soft rather
     * than hard stops.
     */
    private static final float JOINT_SPRING_STIFFNESS = 7.2F;
    private static final float JOINT_SPRING_DAMPING = 2.1F;
    private static final float DRY_LINEAR_DAMPING = 0.35F;
    private static final float DRY_ANGULAR_DAMPING = 0.55F;
    private static final float SLEEP_THRESHOLD = -1.0F;

    /**
     * Height of the body origin above the feet, which is the top of the body box; crouching lowers
     * it by 2 units, to 1.2328125.
     */
    private static final float BODY_ORIGIN_Y = 1.35F;

    /**
     * Offsets from each part's pivot to its box centre, in the part's frame; the body centre sits
     * 6 units below the origin, so with a half height of 6 units the body box hangs from the
     * origin down to 12 units.
     */
    private static final Vector3f BODY_CENTER_OFFSET = new Vector3f(0.0F, -6.0F * (float) PIXEL, 0.0F);
    private static final Vector3f HEAD_CENTER_OFFSET = new Vector3f(0.0F, 4.0F * (float) PIXEL, 0.0F);
    private static final Vector3f RIGHT_ARM_CENTER_OFFSET = new Vector3f((float) PIXEL, -4.0F * (float) PIXEL, 0.0F);
    private static final Vector3f LEFT_ARM_CENTER_OFFSET = new Vector3f(-(float) PIXEL, -4.0F * (float) PIXEL, 0.0F);
    private static final Vector3f RIGHT_ARM_CENTER_OFFSET_SLIM = new Vector3f(0.029296875F, -4.0F * (float) PIXEL, 0.0F);
    private static final Vector3f LEFT_ARM_CENTER_OFFSET_SLIM = new Vector3f(-0.029296875F, -4.0F * (float) PIXEL, 0.0F);
    private static final Vector3f LEG_CENTER_OFFSET = new Vector3f(0.0F, -6.0F * (float) PIXEL, 0.049804688F);

    /**
     * Joint anchors are in each actor's local frame, whose origin is the box centre. Here +6 units
     * is the top of the body box and -4 units is the bottom of the head box, so both meet at the
     * body origin.
     */
    private static final Vector3f HEAD_JOINT_BODY = new Vector3f(0.0F, 6.0F * (float) PIXEL, 0.0F);
    private static final Vector3f HEAD_JOINT_HEAD = new Vector3f(0.0F, -4.0F * (float) PIXEL, 0.0F);
    private static final Vector3f RIGHT_SHOULDER_BODY = new Vector3f(
        0.31933594F,
        4.0F * (float) PIXEL,
        0.0F
    );
    private static final Vector3f LEFT_SHOULDER_BODY = new Vector3f(
        -0.31933594F,
        4.0F * (float) PIXEL,
        0.0F
    );
    private static final Vector3f RIGHT_SHOULDER_BODY_SLIM = new Vector3f(
        0.31347656F,
        3.5F * (float) PIXEL,
        0.0F
    );
    private static final Vector3f LEFT_SHOULDER_BODY_SLIM = new Vector3f(
        -0.31347656F,
        3.5F * (float) PIXEL,
        0.0F
    );
    private static final Vector3f RIGHT_SHOULDER_ARM = new Vector3f(-(float) PIXEL, 4.0F * (float) PIXEL, 0.0F);
    private static final Vector3f LEFT_SHOULDER_ARM = new Vector3f((float) PIXEL, 4.0F * (float) PIXEL, 0.0F);
    private static final Vector3f RIGHT_SHOULDER_ARM_SLIM = new Vector3f(-0.029296875F, 4.0F * (float) PIXEL, 0.0F);
    private static final Vector3f LEFT_SHOULDER_ARM_SLIM = new Vector3f(0.029296875F, 4.0F * (float) PIXEL, 0.0F);
    /**
     * Hip anchors sit on the bottom face of the body box (-6 from its centre) and the top face of
     * each leg box (+6), which at spawn is 12 units below the body origin.
     */
    private static final Vector3f RIGHT_HIP_BODY = new Vector3f(0.111328125F, -6.0F * (float) PIXEL, 0.0F);
    private static final Vector3f LEFT_HIP_BODY = new Vector3f(-0.111328125F, -6.0F * (float) PIXEL, 0.0F);
    private static final Vector3f HIP_LEG = new Vector3f(0.0F, 6.0F * (float) PIXEL, 0.0F);

    /**
     * Limb pivots relative to the body origin, rotated by the spawn yaw in spawn before createPart
     * adds each part's own centre offset.
     */
    private static final Vector3f RIGHT_ARM_ORIGIN_OFFSET = new Vector3f(
        0.328125F,
        -2.0F * (float) PIXEL,
        0.0F
    );
    private static final Vector3f LEFT_ARM_ORIGIN_OFFSET = new Vector3f(
        -0.328125F,
        -2.0F * (float) PIXEL,
        0.0F
    );
    private static final Vector3f RIGHT_ARM_ORIGIN_OFFSET_SLIM = new Vector3f(
        0.31933594F,
        -2.5F * (float) PIXEL,
        0.0F
    );
    private static final Vector3f LEFT_ARM_ORIGIN_OFFSET_SLIM = new Vector3f(
        -0.31933594F,
        -2.5F * (float) PIXEL,
        0.0F
    );
    private static final Vector3f RIGHT_LEG_ORIGIN_OFFSET = new Vector3f(
        0.111328125F,
        -12.0F * (float) PIXEL,
        0.0F
    );
    private static final Vector3f LEFT_LEG_ORIGIN_OFFSET = new Vector3f(
        -0.111328125F,
        -12.0F * (float) PIXEL,
        0.0F
    );

    /**
     * Selects the narrower arm boxes, their centre offsets and their shoulder anchors everywhere
     * arms are built or jointed.
     */
    private final boolean slim;
    private final RagdollPhysicsWorld world;
    /**
     * Owned joints; detach removes a joint from this list before releasing it, so destroy never
     * releases that joint again.
     */
    private final List<PxJoint> joints = new ArrayList<>();

    /**
     * Set once in spawn; a detached part keeps its field but has active false, and every reader
     * checks both null and active.
     */
    private PartState body;
    private PartState head;
    private PartState rightArm;
    private PartState leftArm;
    private PartState rightLeg;
    private PartState leftLeg;

    /**
     * The actors are created and added to the world here, so destroy must be called to release
     * them.
     */
    public PlayerRagdollRig(RagdollPhysicsWorld world, boolean slim, Vec3 feetPosition, float bodyYawDegrees, boolean crouching, Vec3 initialVelocity) {
        this.world = world;
        this.slim = slim;
        spawn(feetPosition, bodyYawDegrees, crouching, initialVelocity);
    }

    /**
     * Run before the world advances, so captureCurrentState afterwards leaves previous and current
     * one step apart.
     */
    public void beginTick() {
        for (PartState part : parts()) {
            part.beginTick();
        }
    }

    /**
     * Passes false so the previous pose set by beginTick survives for velocity and interpolation.
     */
    public void captureCurrentState() {
        for (PartState part : parts()) {
            part.captureCurrent(false);
        }
    }

    /**
     * Joins axis-aligned boxes centred on each part with its unrotated spec size, then grows the
     * union by 0.12 on every side. With no active part it falls back to a 0.2 cube at the world
     * origin. The first part is added twice, which leaves the union unchanged.
     */
    @Override
    public AABB physicsBounds() {
        PartState root = firstActivePart();
        if (root == null) {
            return AABB.m_165882_(Vec3.f_82478_, 0.2D, 0.2D, 0.2D);
        }

        AABB bounds = AABB.m_165882_(root.currentPosition, root.spec.width, root.spec.height, root.spec.depth);
        for (PartState part : parts()) {
            bounds = bounds.m_82367_(AABB.m_165882_(part.currentPosition, part.spec.width, part.spec.height, part.spec.depth));
        }
        return bounds.m_82400_(0.12D);
    }

    /**
     * Horizontal position comes from the body centre, or from the first active part; height is the
     * bottom of the inflated bounds, so it lies 0.12 below the lowest box.
     */
    public Vec3 entitySyncPosition() {
        AABB bounds = physicsBounds();
        PartState root = body != null && body.active ? body : firstActivePart();
        if (root == null) {
            return new Vec3(bounds.m_82399_().f_82479_, bounds.f_82289_, bounds.m_82399_().f_82481_);
        }
        return new Vec3(root.currentPosition.f_82479_, bounds.f_82289_, root.currentPosition.f_82481_);
    }

    /**
     * Displacement between the last two samples, that is per tick, not per second; zero when no
     * part is active.
     */
    public Vec3 entitySyncVelocity() {
        PartState root = body != null && body.active ? body : firstActivePart();
        return root != null ? root.currentPosition.m_82546_(root.previousPosition) : Vec3.f_82478_;
    }

    /**
     * Rotates local -Z by the body's rotation and reads the yaw from its horizontal part. A yaw of
     * 90 is spawned as rotateY(90°), which takes (0,0,-1) to (-1,0,0), and atan2(1,0) gives 90
     * back. A forward vector that points nearly straight up or down returns 0.
     */
    public float bodyYawDegrees() {
        if (body == null || !body.active) {
            return 0.0F;
        }
        Vec3 forward = rotate(body.currentRotation, new Vector3f(0.0F, 0.0F, -1.0F));
        if (forward.m_165925_() < 1.0E-6D) {
            return 0.0F;
        }
        return (float) Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_));
    }

    /**
     * Slots are indexed by VoxelBodyPart ordinal; detached parts are left null in the array.
     */
    public VoxelPoseSnapshot captureSnapshot(Vec3 basePosition) {
        VoxelPoseSnapshot.PartData[] parts = new VoxelPoseSnapshot.PartData[VoxelBodyPart.values().length];
        if (body != null && body.active) {
            parts[VoxelBodyPart.BODY.ordinal()] = body.toSnapshot(basePosition);
        }
        if (head != null && head.active) {
            parts[VoxelBodyPart.HEAD.ordinal()] = head.toSnapshot(basePosition);
        }
        if (rightArm != null && rightArm.active) {
            parts[VoxelBodyPart.RIGHT_ARM.ordinal()] = rightArm.toSnapshot(basePosition);
        }
        if (leftArm != null && leftArm.active) {
            parts[VoxelBodyPart.LEFT_ARM.ordinal()] = leftArm.toSnapshot(basePosition);
        }
        if (rightLeg != null && rightLeg.active) {
            parts[VoxelBodyPart.RIGHT_LEG.ordinal()] = rightLeg.toSnapshot(basePosition);
        }
        if (leftLeg != null && leftLeg.active) {
            parts[VoxelBodyPart.LEFT_LEG.ordinal()] = leftLeg.toSnapshot(basePosition);
        }
        return new VoxelPoseSnapshot(bodyYawDegrees(), parts);
    }

    /**
     * The body cannot be detached, and a missing or already detached part returns false. Otherwise
     * the joint and the actor are released, and active is cleared so parts() stops returning this
     * part.
     */
    public boolean detach(VoxelBodyPart part) {
        if (part == VoxelBodyPart.BODY) {
            return false;
        }

        PartState state = partState(part);
        if (state == null || !state.active) {
            return false;
        }

        if (state.connectedJoint != null) {
            joints.remove(state.connectedJoint);
            state.connectedJoint.release();
            state.connectedJoint = null;
        }
        world.removeActor(state.actor);
        state.actor.release();
        state.active = false;
        return true;
    }

    /**
     * Picks either the body or the part whose centre was nearest at the last capture. Unbiased
     * with speed 2 and amount 5: 0.030+0.050+0.010=0.09. Biased with speed 3 and amount 10: the
     * caps give 1.5 and 8, and 0.025+0.0525+0.02=0.0975 clamps to 0.09.
     */
    public void applyImpactImpulse(Vec3 hitPos, Vec3 velocity, float amount, boolean bodyBiased) {
        PartState best = bodyBiased ? body : nearestPart(hitPos);
        if (best == null) {
            return;
        }

        // With near-zero velocity the direction is the unnormalised vector (0,0.3,0), so the
        // impulse is 0.3 times the computed strength, pointing straight up.
        Vec3 direction = velocity.m_82556_() > 1.0E-6D ? velocity.m_82541_() : new Vec3(0.0D, 0.30D, 0.0D);
        double speed = Math.min(velocity.m_82553_(), bodyBiased ? 1.5D : 4.0D);
        double strength = bodyBiased
            ? Mth.m_14008_(0.025D + speed * 0.035D + Math.min(amount, 8.0F) * 0.0025D, 0.03D, 0.09D)
            : Mth.m_14008_(0.030D + speed * 0.025D + Math.min(amount, 12.0F) * 0.0020D, 0.035D, 0.14D);
        addImpulse(best, direction.m_82490_(strength));
        // A hit on a limb also pushes the body with 20 percent of the strength, so the torso
        // follows the hit limb.
        if (!bodyBiased && best != body) {
            addImpulse(body, direction.m_82490_(strength * 0.20D));
        }
    }

    /**
     * Lift is min(0.32, 0.06+0.04*strength); strength 5 gives 0.26. That lift is scaled by each
     * part's multiplier and added upward to its radial push.
     */
    public void applyExplosionImpulse(Vec3 center, float strength) {
        double verticalLift = Math.min(0.32D, 0.06D + strength * 0.04D);
        for (PartState part : parts()) {
            Vec3 direction = part.currentPosition.m_82546_(center);
            if (direction.m_82556_() < 1.0E-6D) {
                direction = new Vec3(0.0D, 1.0D, 0.0D);
            }
            // Distance is floored at 0.25 so a part near the centre cannot divide by almost zero.
            // For strength 5, the body at distance 20 gets 5*1.18/19≈0.31, and at distance 2 it
            // gets 3.1, which is clamped to 0.34.
            double distance = Math.max(0.25D, direction.m_82553_());
            Vec3 radial = direction.m_82541_();
            double partMultiplier;
            if (part == body) {
                partMultiplier = 1.18D;
            } else if (part == rightLeg || part == leftLeg) {
                partMultiplier = 1.30D;
            } else if (part == head) {
                partMultiplier = 1.14D;
            } else {
                partMultiplier = 1.0D;
            }
            double impulseStrength = Mth.m_14008_(strength * partMultiplier / (distance * 0.95D), 0.09D, 0.34D);
            Vec3 impulse = radial.m_82490_(impulseStrength).m_82520_(0.0D, verticalLift * partMultiplier, 0.0D);
            addImpulse(part, impulse);
        }
    }

    /**
     * Only active parts' actors are released here, since detach already released the others.
     */
    public void destroy() {
        for (PxJoint joint : joints) {
            joint.release();
        }
        joints.clear();

        for (PartState part : parts()) {
            world.removeActor(part.actor);
            part.actor.release();
        }
    }

    private void spawn(Vec3 feetPosition, float bodyYawDegrees, boolean crouching, Vec3 initialVelocity) {
        // Turns the Minecraft yaw into a rotation about Y; bodyYawDegrees inverts this mapping.
        Quaternionf rotation = new Quaternionf().rotateY((180.0F - bodyYawDegrees) * (float) (Math.PI / 180.0D));
        Vec3 bodyOrigin = bodyOrigin(feetPosition, crouching);
        // Scaled by 20, the tick rate, so per-tick motion becomes the per-second velocity given to
        // PhysX.
        Vec3 velocity = initialVelocity != null ? initialVelocity.m_82490_(20.0D) : Vec3.f_82478_;

        // Body and head share the body origin as pivot; their centre offsets place the body below
        // it and the head above it.
        body = createPart(PartSpec.body(), bodyOrigin, rotation);
        head = createPart(PartSpec.head(), bodyOrigin, rotation);
        rightArm = createPart(slim ? PartSpec.rightArmSlim() : PartSpec.rightArm(), bodyOrigin.m_82549_(rotate(rotation, slim ? RIGHT_ARM_ORIGIN_OFFSET_SLIM : RIGHT_ARM_ORIGIN_OFFSET)), rotation);
        leftArm = createPart(slim ? PartSpec.leftArmSlim() : PartSpec.leftArm(), bodyOrigin.m_82549_(rotate(rotation, slim ? LEFT_ARM_ORIGIN_OFFSET_SLIM : LEFT_ARM_ORIGIN_OFFSET)), rotation);
        rightLeg = createPart(PartSpec.rightLeg(), bodyOrigin.m_82549_(rotate(rotation, RIGHT_LEG_ORIGIN_OFFSET)), rotation);
        leftLeg = createPart(PartSpec.leftLeg(), bodyOrigin.m_82549_(rotate(rotation, LEFT_LEG_ORIGIN_OFFSET)), rotation);

        // Joints are made only after every actor exists, since each joint needs both of its
        // actors.
        createJoint(body, head, HEAD_JOINT_BODY, HEAD_JOINT_HEAD);
        createJoint(body, rightArm, slim ? RIGHT_SHOULDER_BODY_SLIM : RIGHT_SHOULDER_BODY, slim ? RIGHT_SHOULDER_ARM_SLIM : RIGHT_SHOULDER_ARM);
        createJoint(body, leftArm, slim ? LEFT_SHOULDER_BODY_SLIM : LEFT_SHOULDER_BODY, slim ? LEFT_SHOULDER_ARM_SLIM : LEFT_SHOULDER_ARM);
        createJoint(body, rightLeg, RIGHT_HIP_BODY, HIP_LEG);
        createJoint(body, leftLeg, LEFT_HIP_BODY, HIP_LEG);

        applyLinearVelocity(velocity);
        // True sets previous equal to current, so sync velocity starts at zero.
        for (PartState part : parts()) {
            part.captureCurrent(true);
        }
    }

    /**
     * Both joint frames have identity rotation with the anchor as the local position. Only the
     * three angular axes are set to limited; the linear axes keep the D6 default of locked, so the
     * limb stays pinned to its anchor.
     */
    private void createJoint(PartState parent, PartState child, Vector3f parentLocalPoint, Vector3f childLocalPoint) {
        PxVec3 parentPoint = new PxVec3(parentLocalPoint.x, parentLocalPoint.y, parentLocalPoint.z);
        PxQuat parentRotation = new PxQuat(0.0F, 0.0F, 0.0F, 1.0F);
        PxTransform parentPose = new PxTransform(parentPoint, parentRotation);
        PxVec3 childPoint = new PxVec3(childLocalPoint.x, childLocalPoint.y, childLocalPoint.z);
        PxQuat childRotation = new PxQuat(0.0F, 0.0F, 0.0F, 1.0F);
        PxTransform childPose = new PxTransform(childPoint, childRotation);
        PxD6Joint joint = PxTopLevelFunctions.D6JointCreate(EntityDamagePhysX.physics(), parent.actor, parentPose, child.actor, childPose);
        joint.setMotion(PxD6AxisEnum.eTWIST, PxD6MotionEnum.eLIMITED);
        joint.setMotion(PxD6AxisEnum.eSWING1, PxD6MotionEnum.eLIMITED);
        joint.setMotion(PxD6AxisEnum.eSWING2, PxD6MotionEnum.eLIMITED);
        // Turns off contact between the two jointed boxes, which overlap near the anchor.
        joint.setConstraintFlag(PxConstraintFlagEnum.eCOLLISION_ENABLED, false);

        PxSpring spring = new PxSpring(JOINT_SPRING_STIFFNESS, JOINT_SPRING_DAMPING);
        PxJointLimitCone swingLimit = new PxJointLimitCone(JOINT_LIMIT_RADIANS, JOINT_LIMIT_RADIANS, spring);
        PxJointAngularLimitPair twistLimit = new PxJointAngularLimitPair(-JOINT_LIMIT_RADIANS, JOINT_LIMIT_RADIANS, spring);
        joint.setSwingLimit(swingLimit);
        joint.setTwistLimit(twistLimit);

        joints.add(joint);
        // Stored on the child so that detach can find this joint and release it.
        child.connectedJoint = joint;
        swingLimit.destroy();
        twistLimit.destroy();
        spring.destroy();
        childPose.destroy();
        childRotation.destroy();
        childPoint.destroy();
        parentPose.destroy();
        parentRotation.destroy();
        parentPoint.destroy();
    }

    private PartState createPart(PartSpec spec, Vec3 originPivot, Quaternionf rotation) {
        // Actor pose is the box centre, found by adding the rotated spec offset to the pivot;
        // toSnapshot subtracts the same offset to get back to the pivot.
        Vec3 center = originPivot.m_82549_(rotate(rotation, spec.centerOffsetFromOrigin));
        PxVec3 pxCenter = new PxVec3((float) center.f_82479_, (float) center.f_82480_, (float) center.f_82481_);
        PxQuat pxRotation = new PxQuat(rotation.x, rotation.y, rotation.z, rotation.w);
        PxTransform pose = new PxTransform(pxCenter, pxRotation);
        PxShapeFlags shapeFlags = new PxShapeFlags((byte) (PxShapeFlagEnum.eSIMULATION_SHAPE.value | PxShapeFlagEnum.eSCENE_QUERY_SHAPE.value));
        // PhysX box geometry takes half extents, while PartSpec stores full sizes.
        PxBoxGeometry geometry = new PxBoxGeometry((float) (spec.width * 0.5D), (float) (spec.height * 0.5D), (float) (spec.depth * 0.5D));
        PxShape shape = EntityDamagePhysX.physics().createShape(
            geometry,
            EntityDamagePhysX.material(),
            true,
            shapeFlags
        );
        PxFilterData filterData = new PxFilterData(DYNAMIC_GROUP, DYNAMIC_MASK, 0, 0);
        shape.setSimulationFilterData(filterData);
        shape.setQueryFilterData(filterData);
        shape.setContactOffset(0.08F);
        shape.setRestOffset(0.0F);
        PxRigidDynamic actor = EntityDamagePhysX.physics().createRigidDynamic(pose);
        actor.attachShape(shape);
        // The actor holds its own reference to the attached shape, so this release only drops the
        // reference from createShape.
        shape.release();
        PxRigidBodyExt.updateMassAndInertia(actor, INITIAL_DENSITY);
        actor.setRigidBodyFlag(PxRigidBodyFlagEnum.eENABLE_CCD, true);
        actor.setMinCCDAdvanceCoefficient(0.15F);
        actor.setMaxDepenetrationVelocity(2.5F);
        // Minimum of 14 position and 5 velocity solver iterations, for small boxes chained by
        // joints.
        actor.setSolverIterationCounts(14, 5);
        actor.setSleepThreshold(SLEEP_THRESHOLD);
        actor.setLinearDamping(DRY_LINEAR_DAMPING);
        actor.setAngularDamping(DRY_ANGULAR_DAMPING);
        actor.setContactReportThreshold(CONTACT_REPORT_THRESHOLD);
        world.addActor(actor);
        filterData.destroy();
        geometry.destroy();
        shapeFlags.destroy();
        pose.destroy();
        pxRotation.destroy();
        pxCenter.destroy();
        return new PartState(spec, actor);
    }

    /**
     * Gives every active part the same velocity and wakes each actor.
     */
    private void applyLinearVelocity(Vec3 velocity) {
        for (PartState part : parts()) {
            PxVec3 vec = new PxVec3((float) velocity.f_82479_, (float) velocity.f_82480_, (float) velocity.f_82481_);
            part.actor.setLinearVelocity(vec, true);
            vec.destroy();
        }
    }

    /**
     * Compares squared distances to the last captured centres; returns null when nothing is
     * active, and on a tie keeps the earlier part in parts() order, body first.
     */
    private PartState nearestPart(Vec3 hitPos) {
        PartState best = null;
        double bestDistance = Double.MAX_VALUE;
        for (PartState part : parts()) {
            double distance = part.currentPosition.m_82557_(hitPos);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = part;
            }
        }
        return best;
    }

    /**
     * Null or detached parts are skipped, so callers may pass body or a detached limb without
     * checks.
     */
    private static void addImpulse(PartState part, Vec3 impulse) {
        if (part == null || !part.active) {
            return;
        }
        PxVec3 vec = new PxVec3((float) impulse.f_82479_, (float) impulse.f_82480_, (float) impulse.f_82481_);
        part.actor.addForce(vec, PxForceModeEnum.eIMPULSE);
        vec.destroy();
    }

    /**
     * Builds a new list on each call in the fixed order body, head, right arm, left arm, right
     * leg, left leg. That order decides firstActivePart and nearestPart ties.
     */
    private List<PartState> parts() {
        List<PartState> parts = new ArrayList<>(6);
        if (body != null && body.active) {
            parts.add(body);
        }
        if (head != null && head.active) {
            parts.add(head);
        }
        if (rightArm != null && rightArm.active) {
            parts.add(rightArm);
        }
        if (leftArm != null && leftArm.active) {
            parts.add(leftArm);
        }
        if (rightLeg != null && rightLeg.active) {
            parts.add(rightLeg);
        }
        if (leftLeg != null && leftLeg.active) {
            parts.add(leftLeg);
        }
        return parts;
    }

    private PartState partState(VoxelBodyPart part) {
        return switch (part) {
            case BODY -> body;
            case HEAD -> head;
            case RIGHT_ARM -> rightArm;
            case LEFT_ARM -> leftArm;
            case RIGHT_LEG -> rightLeg;
            case LEFT_LEG -> leftLeg;
        };
    }

    /**
     * Returns the body whenever it is active, because body comes first in parts().
     */
    private PartState firstActivePart() {
        for (PartState part : parts()) {
            return part;
        }
        return null;
    }

    /**
     * The feet position is raised by 1.35, less 2 units when crouching, with x and z kept.
     */
    private static Vec3 bodyOrigin(Vec3 feetPosition, boolean crouching) {
        double y = feetPosition.f_82480_ + BODY_ORIGIN_Y;
        if (crouching) {
            y -= 2.0D * PIXEL;
        }
        return new Vec3(feetPosition.f_82479_, y, feetPosition.f_82481_);
    }

    /**
     * Copies the vector first, because transform changes its argument in place and the static
     * offset constants passed here must stay unchanged.
     */
    private static Vec3 rotate(Quaternionf rotation, Vector3f vector) {
        Vector3f rotated = new Vector3f(vector);
        rotation.transform(rotated);
        return new Vec3(rotated.x, rotated.y, rotated.z);
    }

    /**
     * Full box sizes in world units, plus the offset from the part's pivot to its box centre in
     * part space.
     */
    private record PartSpec(double width, double height, double depth, Vector3f centerOffsetFromOrigin) {
        private static PartSpec body() {
            return new PartSpec(8.0D * PIXEL, 12.0D * PIXEL, 4.0D * PIXEL, BODY_CENTER_OFFSET);
        }

        private static PartSpec head() {
            return new PartSpec(8.0D * PIXEL, 8.0D * PIXEL, 8.0D * PIXEL, HEAD_CENTER_OFFSET);
        }

        private static PartSpec rightArm() {
            return new PartSpec(0.216796875D, 12.0D * PIXEL, 0.228515625D, RIGHT_ARM_CENTER_OFFSET);
        }

        private static PartSpec leftArm() {
            return new PartSpec(0.216796875D, 12.0D * PIXEL, 0.228515625D, LEFT_ARM_CENTER_OFFSET);
        }

        private static PartSpec rightArmSlim() {
            return new PartSpec(0.1640625D, 12.0D * PIXEL, 0.22265625D, RIGHT_ARM_CENTER_OFFSET_SLIM);
        }

        private static PartSpec leftArmSlim() {
            return new PartSpec(0.1640625D, 12.0D * PIXEL, 0.22265625D, LEFT_ARM_CENTER_OFFSET_SLIM);
        }

        private static PartSpec rightLeg() {
            return new PartSpec(4.0D * PIXEL, 12.0D * PIXEL, 4.0D * PIXEL, LEG_CENTER_OFFSET);
        }

        private static PartSpec leftLeg() {
            return new PartSpec(4.0D * PIXEL, 12.0D * PIXEL, 4.0D * PIXEL, LEG_CENTER_OFFSET);
        }
    }

    /**
     * Wraps one actor with its state and its last two sampled poses; currentPosition is the box
     * centre, not the pivot.
     */
    private static final class PartState {
        private final PartSpec spec;
        private final PxRigidDynamic actor;
        private boolean active = true;
        private PxJoint connectedJoint;
        private Vec3 previousPosition = Vec3.f_82478_;
        private Vec3 currentPosition = Vec3.f_82478_;
        private Quaternionf previousRotation = new Quaternionf();
        private Quaternionf currentRotation = new Quaternionf();

        private PartState(PartSpec spec, PxRigidDynamic actor) {
            this.spec = spec;
            this.actor = actor;
        }

        private void captureCurrent(boolean setPrevious) {
            PxTransform transform = actor.getGlobalPose();
            PxVec3 position = transform.getP();
            PxQuat rotation = transform.getQ();
            currentPosition = new Vec3(position.getX(), position.getY(), position.getZ());
            // Normalised after reading, since toSnapshot and bodyYawDegrees rotate vectors with
            // it.
            currentRotation = new Quaternionf(rotation.getX(), rotation.getY(), rotation.getZ(), rotation.getW()).normalize();
            if (setPrevious) {
                previousPosition = currentPosition;
                previousRotation = new Quaternionf(currentRotation);
            }
        }

        private void beginTick() {
            previousPosition = currentPosition;
            // Copies the rotation so that previous and current never share one quaternion object.
            previousRotation = new Quaternionf(currentRotation);
        }

        /**
         * Recovers the pivot by subtracting the rotated centre offset, which undoes createPart.
         * For an upright body this moves the centre up 6 units to the body origin. It then builds
         * translate·rotate·scale relative to basePosition and writes the matrix out in JOML's
         * column-major order.
         */
        private VoxelPoseSnapshot.PartData toSnapshot(Vec3 basePosition) {
            Vec3 pivot = currentPosition.m_82546_(rotate(currentRotation, spec.centerOffsetFromOrigin));
            Vec3 relativePivot = pivot.m_82546_(basePosition);
            Matrix4f matrix = new Matrix4f()
                .translation((float) relativePivot.f_82479_, (float) relativePivot.f_82480_, (float) relativePivot.f_82481_)
                .rotate(currentRotation)
                .scale((float) -MODEL_SCALE, (float) -MODEL_SCALE, (float) MODEL_SCALE);
            float[] values = new float[16];
            matrix.get(values);
            return new VoxelPoseSnapshot.PartData(values);
        }
    }
}
