/*
 * Builds one PhysX rigid box for a body part that has come loose, placing it from the part's posed
 * pivot and reporting its motion back. The constructor turns the snapshot's pivot transform into
 * the box center, creates and registers the actor, sets its starting velocity and records the
 * first pose. Each tick the caller calls beginTick to shift the current pose into the previous
 * one, then captureCurrentState after the scene steps, so entitySyncVelocity yields the
 * displacement between the two captures. The impulse methods push the actor directly,
 * captureSnapshot reverses the center offset into a render matrix, and destroy removes and frees
 * the actor.
 */
package com.cyrobex.entitydamage.common.physx;

import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelPoseSnapshot;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import physx.common.PxQuat;
import physx.common.PxTransform;
import physx.common.PxVec3;
import physx.extensions.PxRigidBodyExt;
import physx.geometry.PxBoxGeometry;
import physx.physics.PxFilterData;
import physx.physics.PxForceModeEnum;
import physx.physics.PxRigidBodyFlagEnum;
import physx.physics.PxRigidDynamic;
import physx.physics.PxShape;
import physx.physics.PxShapeFlagEnum;
import physx.physics.PxShapeFlags;

public final class DetachedBodyPartRig implements PhysicsBoundsProvider {
	private static final int DYNAMIC_GROUP = 2;
	/**
	 * These values fill the first two words of the shape's filter data; the mask combines 1, 2, 4
	 * and 16 (23 in total) and so also contains the group value 2 itself.
	 */
	private static final int DYNAMIC_MASK = 1 | 2 | 4 | 16;
	private static final float DENSITY = 0.42F;
	private static final float LINEAR_DAMPING = 0.22F;
	private static final float ANGULAR_DAMPING = 0.32F;
	private static final float CONTACT_REPORT_THRESHOLD = 0.18F;
	private static final double MODEL_SCALE = 15.0D / 16.0D;
	/**
	 * 15/16 of a sixteenth is 15/256, about 0.0586 blocks, so an 8-pixel side becomes 0.46875.
	 */
	private static final double PIXEL = (1.0D / 16.0D) * MODEL_SCALE;

	private final RagdollPhysicsWorld world;
	private final VoxelBodyPart part;
	/**
	 * Pivot-to-center offset in the part's unrotated frame; the constructor adds it after
	 * rotation, and toSnapshot subtracts it the same way to recover the pivot.
	 */
	private final Vector3f centerOffsetFromOrigin;
	private final double width;
	private final double height;
	private final double depth;
	private final PxRigidDynamic actor;

	private Vec3 previousPosition = Vec3.f_82478_;
	private Vec3 currentPosition = Vec3.f_82478_;
	private Quaternionf previousRotation = new Quaternionf();
	private Quaternionf currentRotation = new Quaternionf();

	public DetachedBodyPartRig(
			RagdollPhysicsWorld world,
			VoxelBodyPart part,
			VoxelPoseSnapshot.PartData partData,
			Vec3 basePosition,
			Vec3 initialVelocity
	) {
		this.world = world;
		this.part = part;
		this.centerOffsetFromOrigin = centerOffset(part);
		this.width = part.sizeX() * PIXEL;
		this.height = part.sizeY() * PIXEL;
		this.depth = part.sizeZ() * PIXEL;

		VoxelPoseSnapshot.PartData.TransformData transformData = partData.transform();
		Vec3 pivotPosition = basePosition.m_82520_(
				transformData.translation().x,
				transformData.translation().y,
				transformData.translation().z
		);
		// Normalized so that both the PhysX pose and the offset rotation get a unit quaternion
		// even if the snapshot's quaternion has drifted.
		Quaternionf rotation = new Quaternionf(transformData.rotation()).normalize();
		Vec3 transformedOffset = rotate(rotation, centerOffsetFromOrigin);
		Vec3 initialCenterPosition = pivotPosition.m_82549_(transformedOffset);

		this.actor = createActor(initialCenterPosition, rotation);
		// Per-tick velocity converted to per-second for PhysX
		applyLinearVelocity(initialVelocity == null ? Vec3.f_82478_ : initialVelocity.m_82490_(20.0D));
		// Passing true copies the pose into the previous fields, so the first entitySyncVelocity
		// is zero rather than a jump from the origin.
		captureCurrent(true);
	}

	public VoxelBodyPart part() {
		return this.part;
	}

	/**
	 * Must run before captureCurrentState in each tick; if it ran after, previous would equal
	 * current and the synced velocity would always be zero.
	 */
	public void beginTick() {
		this.previousPosition = this.currentPosition;
		this.previousRotation = new Quaternionf(this.currentRotation);
	}

	public void captureCurrentState() {
		captureCurrent(false);
	}

	@Override
	public AABB physicsBounds() {
		// Built from the unrotated width, height and depth around the current center, with extra
		// arguments of 0.14, 0.1 and 0.14.
		return AABB.m_165882_(this.currentPosition, this.width, this.height, this.depth).m_82377_(0.14D, 0.1D, 0.14D);
	}

	public Vec3 entitySyncPosition() {
		return this.currentPosition;
	}

	public Vec3 entitySyncVelocity() {
		// One capture interval's displacement, not a rate per second.
		return this.currentPosition.m_82546_(this.previousPosition);
	}

	public void applyImpactImpulse(Vec3 hitPos, Vec3 incomingVelocity, float damage) {
		// A near-zero incoming velocity would give no usable direction, so a small upward vector
		// stands in.
		Vec3 direction = incomingVelocity.m_82556_() > 1.0E-6D
				? incomingVelocity.m_82541_()
				: new Vec3(0.0D, 0.3D, 0.0D);
		double speed = Math.min(incomingVelocity.m_82553_(), 2.4D);
		// With speed capped at 2.4 and damage 12 the sum is 0.018 + 0.0384 + 0.0192 = 0.0756,
		// beyond the 0.060 upper argument; with zero speed and damage it is 0.018.
		double impulseStrength = Mth.m_14008_(0.018D + (speed * 0.016D) + (Math.min(damage, 12.0F) * 0.0016D), 0.016D, 0.060D);
		addImpulse(direction.m_82490_(impulseStrength));
	}

	public void applyExplosionImpulse(Vec3 sourcePos, float power) {
		Vec3 offset = this.currentPosition.m_82546_(sourcePos);
		if (offset.m_82556_() < 1.0E-6D) {
			offset = new Vec3(0.0D, 1.0D, 0.0D);
		}

		// The 0.35 floor keeps the inverse-square term finite; at that distance power 1 already
		// gives 1/0.147, far above the 0.26 cap.
		double distance = Math.max(0.35D, offset.m_82553_());
		Vec3 direction = offset.m_82541_();
		// Example: power 4 at distance 2 gives 4 / 4.8 = 0.83, capped to 0.26, while the upward
		// part is 0.04 + 0.16 = 0.20.
		double strength = Math.min(0.26D, power / (distance * distance * 1.2D));
		addImpulse(direction.m_82490_(strength).m_82520_(0.0D, Math.min(0.24D, 0.04D + power * 0.04D), 0.0D));
	}

	public VoxelPoseSnapshot captureSnapshot(Vec3 basePosition) {
		// Only this part's slot is filled; every other slot stays null.
		VoxelPoseSnapshot.PartData[] partData = new VoxelPoseSnapshot.PartData[VoxelBodyPart.values().length];
		partData[this.part.ordinal()] = toSnapshot(basePosition);
		return new VoxelPoseSnapshot(0.0F, partData);
	}

	public void destroy() {
		// Removing before releasing keeps the scene from holding a freed actor; afterwards the
		// impulse and capture methods must not be called.
		this.world.removeActor(this.actor);
		this.actor.release();
	}

	private PxRigidDynamic createActor(Vec3 position, Quaternionf rotation) {
		PxVec3 actorPosition = new PxVec3((float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_);
		PxQuat actorRotation = new PxQuat(rotation.x, rotation.y, rotation.z, rotation.w);
		PxTransform transform = new PxTransform(actorPosition, actorRotation);
		PxShapeFlags shapeFlags = new PxShapeFlags((byte) (PxShapeFlagEnum.eSIMULATION_SHAPE.value | PxShapeFlagEnum.eSCENE_QUERY_SHAPE.value));
		// PhysX box geometry takes half extents, hence the halving.
		PxBoxGeometry geometry = new PxBoxGeometry((float) (this.width * 0.5D), (float) (this.height * 0.5D), (float) (this.depth * 0.5D));
		PxShape shape = EntityDamagePhysX.physics().createShape(geometry, EntityDamagePhysX.material(), true, shapeFlags);
		PxFilterData filterData = new PxFilterData(DYNAMIC_GROUP, DYNAMIC_MASK, 0, 0);
		shape.setSimulationFilterData(filterData);
		shape.setQueryFilterData(filterData);
		shape.setContactOffset(0.1F);
		shape.setRestOffset(0.0F);

		PxRigidDynamic dynamic = EntityDamagePhysX.physics().createRigidDynamic(transform);
		dynamic.attachShape(shape);
		// The attached actor keeps its own reference, so dropping the creation reference here
		// leaves the shape alive until the actor goes.
		shape.release();

		// Mass and inertia come from the shapes attached so far, so this has to follow
		// attachShape.
		PxRigidBodyExt.updateMassAndInertia(dynamic, DENSITY);
		dynamic.setRigidBodyFlag(PxRigidBodyFlagEnum.eENABLE_CCD, true);
		dynamic.setMinCCDAdvanceCoefficient(0.15F);
		dynamic.setMaxDepenetrationVelocity(2.2F);
		dynamic.setSolverIterationCounts(12, 4);
		dynamic.setLinearDamping(LINEAR_DAMPING);
		dynamic.setAngularDamping(ANGULAR_DAMPING);
		dynamic.setContactReportThreshold(CONTACT_REPORT_THRESHOLD);
		this.world.addActor(dynamic);

		// These wrappers hold native memory and are freed only after the actor has been built and
		// registered.
		filterData.destroy();
		geometry.destroy();
		shapeFlags.destroy();
		transform.destroy();
		actorRotation.destroy();
		actorPosition.destroy();
		return dynamic;
	}

	private void applyLinearVelocity(Vec3 velocity) {
		PxVec3 physXVelocity = new PxVec3((float) velocity.f_82479_, (float) velocity.f_82480_, (float) velocity.f_82481_);
		this.actor.setLinearVelocity(physXVelocity, true);
		physXVelocity.destroy();
	}

	private void addImpulse(Vec3 impulse) {
		PxVec3 physXImpulse = new PxVec3((float) impulse.f_82479_, (float) impulse.f_82480_, (float) impulse.f_82481_);
		this.actor.addForce(physXImpulse, PxForceModeEnum.eIMPULSE);
		physXImpulse.destroy();
	}

	private void captureCurrent(boolean initialize) {
		PxTransform transform = this.actor.getGlobalPose();
		PxVec3 position = transform.getP();
		PxQuat rotation = transform.getQ();
		this.currentPosition = new Vec3(position.getX(), position.getY(), position.getZ());
		this.currentRotation = new Quaternionf(rotation.getX(), rotation.getY(), rotation.getZ(), rotation.getW()).normalize();
		if (initialize) {
			this.previousPosition = this.currentPosition;
			this.previousRotation = new Quaternionf(this.currentRotation);
		}
	}

	private VoxelPoseSnapshot.PartData toSnapshot(Vec3 basePosition) {
		Vec3 pivotPosition = this.currentPosition.m_82546_(rotate(this.currentRotation, this.centerOffsetFromOrigin));
		Vec3 relativePosition = pivotPosition.m_82546_(basePosition);
		Matrix4f matrix = new Matrix4f()
				.translation((float) relativePosition.f_82479_, (float) relativePosition.f_82480_, (float) relativePosition.f_82481_)
				.rotate(this.currentRotation)
				.scale(-(float) MODEL_SCALE, -(float) MODEL_SCALE, (float) MODEL_SCALE);
		float[] values = new float[16];
		// JOML writes the matrix in column-major order.
		matrix.get(values);
		return new VoxelPoseSnapshot.PartData(values);
	}

	private static Vector3f centerOffset(VoxelBodyPart part) {
		// No default branch, so a new VoxelBodyPart constant stops this switch expression from
		// compiling until it gets an offset.
		return switch (part) {
			case HEAD -> new Vector3f(0.0F, (float) (4.0D * PIXEL), 0.0F);
			case BODY -> new Vector3f(0.0F, (float) (-6.0D * PIXEL), 0.0F);
			case RIGHT_ARM -> new Vector3f((float) (1.0D * PIXEL), (float) (-4.0D * PIXEL), 0.0F);
			case LEFT_ARM -> new Vector3f((float) (-1.0D * PIXEL), (float) (-4.0D * PIXEL), 0.0F);
			case RIGHT_LEG, LEFT_LEG -> new Vector3f(0.0F, (float) (-6.0D * PIXEL), (float) (0.85D * PIXEL));
		};
	}

	private static Vec3 rotate(Quaternionf rotation, Vector3f vector) {
		// Copying matters because JOML transforms in place and would otherwise change the stored
		// centerOffsetFromOrigin.
		Vector3f rotated = new Vector3f(vector);
		rotation.transform(rotated);
		return new Vec3(rotated.x, rotated.y, rotated.z);
	}
}
