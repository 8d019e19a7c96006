/*
 * Maintains a PhysX scene for one server level, in which ragdoll rigs are simulated against block
 * and entity collision. Each simulate call first syncs static box colliders for block collision
 * boxes near every rig: boxes that are still wanted are kept and the rest are released. It then
 * rebuilds box colliders for living entities that touch any rig, and finally advances the scene in
 * fixed substeps. Rig actors come from outside through addActor and removeActor. Every collider is
 * a PxRigidStatic owned here, and destroy releases them all before the scene, dispatcher and
 * descriptor.
 */
package com.cyrobex.entitydamage.common.physx;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import physx.PxTopLevelFunctions;
import physx.common.PxDefaultCpuDispatcher;
import physx.common.PxQuat;
import physx.common.PxTransform;
import physx.common.PxVec3;
import physx.geometry.PxBoxGeometry;
import physx.physics.PxFilterData;
import physx.physics.PxPairFilteringModeEnum;
import physx.physics.PxPhysics;
import physx.physics.PxRigidActor;
import physx.physics.PxRigidStatic;
import physx.physics.PxScene;
import physx.physics.PxSceneDesc;
import physx.physics.PxSceneFlagEnum;
import physx.physics.PxSceneQueryUpdateModeEnum;
import physx.physics.PxShape;
import physx.physics.PxShapeFlagEnum;
import physx.physics.PxShapeFlags;
import physx.physics.PxSimulationFilterShader;
import physx.physics.PxSolverTypeEnum;

public final class RagdollPhysicsWorld {
   /**
    * Passed to m_82400_ on each rig's bounds to form the area whose blocks get colliders.
    */
   private static final double COLLIDER_MARGIN = 4.0D;
   private static final float GRAVITY_Y = -9.81F;
   private static final int SUBSTEPS = 4;
   /**
    * Four substeps of 0.0125 s advance the scene by 0.05 s per simulate call.
    */
   private static final float FIXED_STEP = 0.0125F;
   /**
    * Applied to an accepted entity's box before its collider is built, so the collider is slightly
    * larger than the entity.
    */
   private static final double ENTITY_COLLIDER_INFLATE_XZ = 0.08D;
   private static final double ENTITY_COLLIDER_INFLATE_Y = 0.05D;
   /**
    * Used only for the entity lookup, so candidates near a rig are found before the tighter
    * overlap test filters them.
    */
   private static final double ENTITY_QUERY_INFLATE_XZ = 0.55D;
   private static final double ENTITY_QUERY_INFLATE_Y = 0.28D;
   /**
    * Boxes with any extent below this are skipped rather than turned into near-zero box geometry.
    */
   private static final double MIN_BOX_SIZE = 1.0E-4D;
   /**
    * Block colliders and entity colliders both get this group and mask pair.
    */
   private static final int STATIC_GROUP = 1;
   private static final int STATIC_MASK = 23;
   private final ServerLevel level;
   private final PxSceneDesc sceneDesc;
   private final PxDefaultCpuDispatcher dispatcher;
   private final PxScene scene;
   /**
    * Persists across simulate calls. Keys are records, so a block cell and local box seen again
    * map to the existing collider instead of creating a new one.
    */
   private final Map<BlockShapeKey, StaticCollider> staticColliders = new HashMap<>();
   /**
    * Keyed by the entity's m_19879_ value. It is emptied and refilled on every simulate call.
    */
   private final Map<Integer, EntityCollider> entityColliders = new HashMap<>();

   public RagdollPhysicsWorld(ServerLevel level) {
      this.level = level;
      PxPhysics physics = EntityDamagePhysX.physics();
      this.sceneDesc = new PxSceneDesc(EntityDamagePhysX.tolerances());
      PxVec3 gravity = new PxVec3(0.0F, GRAVITY_Y, 0.0F);
      this.sceneDesc.setGravity(gravity);
      gravity.destroy();
      // Uses a quarter of the processors, never fewer than one thread; for example, 8 processors
      // give 2 threads and 2 processors give 0, which is raised to 1.
      this.dispatcher = EntityDamagePhysX.createDispatcher(Math.max(1, Runtime.getRuntime().availableProcessors() / SUBSTEPS));
      this.sceneDesc.setCpuDispatcher(this.dispatcher);
      PxSimulationFilterShader filterShader = PxTopLevelFunctions.DefaultFilterShader();
      this.sceneDesc.setFilterShader(filterShader);
      this.sceneDesc.setSolverType(PxSolverTypeEnum.ePGS);
      // Kinematic-kinematic and static-kinematic contact pairs are discarded, so no contacts are
      // generated between those actor types.
      this.sceneDesc.setKineKineFilteringMode(PxPairFilteringModeEnum.eKILL);
      this.sceneDesc.setStaticKineFilteringMode(PxPairFilteringModeEnum.eKILL);
      // Scene query structures are neither built nor committed automatically by the scene.
      this.sceneDesc.setSceneQueryUpdateMode(PxSceneQueryUpdateModeEnum.eBUILD_DISABLED_COMMIT_DISABLED);
      this.sceneDesc.getFlags().raise(PxSceneFlagEnum.eEXCLUDE_KINEMATICS_FROM_ACTIVE_ACTORS);
      this.sceneDesc.getFlags().raise(PxSceneFlagEnum.eENABLE_CCD);
      this.sceneDesc.getFlags().raise(PxSceneFlagEnum.eENABLE_PCM);
      this.sceneDesc.getFlags().raise(PxSceneFlagEnum.eENABLE_STABILIZATION);
      this.scene = physics.createScene(this.sceneDesc);
      // CCD may run one pass per substep count, that is 4 passes.
      this.scene.setCCDMaxPasses(SUBSTEPS);
   }

   public ServerLevel level() {
      return this.level;
   }

   public void addActor(PxRigidActor actor) {
      this.scene.addActor(actor);
   }

   public void removeActor(PxRigidActor actor) {
      // Actors that were never added, or were already removed, are skipped. The false argument
      // means touching actors are not woken by the removal.
      if (actor.getScene() != null) {
         this.scene.removeActor(actor, false);
      }
   }

   /**
    * Colliders must be in place before stepping, so both updates run first, static blocks then
    * entities. Each call replaces the entire entity collider set.
    */
   public void simulate(Collection<? extends PhysicsBoundsProvider> rigs) {
      this.updateStaticCollision(rigs);
      this.updateEntityCollision(rigs);

      for (int step = 0; step < SUBSTEPS; step++) {
         this.scene.simulate(FIXED_STEP);
         // Blocking on results finishes each substep before the next simulate, as PhysX requires.
         this.scene.fetchResults(true);
      }
   }

   /**
    * Colliders are released while the scene still exists, then the scene, dispatcher and
    * descriptor. The world must not be used after this.
    */
   public void destroy() {
      for (StaticCollider collider : this.staticColliders.values()) {
         this.destroyCollider(collider);
      }

      this.staticColliders.clear();

      for (EntityCollider collider : this.entityColliders.values()) {
         this.destroyCollider(collider.actor());
      }

      this.entityColliders.clear();
      this.scene.release();
      this.dispatcher.destroy();
      this.sceneDesc.destroy();
   }

   private void updateStaticCollision(Collection<? extends PhysicsBoundsProvider> rigs) {
      // Collects every key needed this call; the sweep at the end releases colliders whose keys
      // are not in it.
      Set<BlockShapeKey> desired = new HashSet<>();

      for (PhysicsBoundsProvider rig : rigs) {
         AABB area = rig.physicsBounds().m_82400_(COLLIDER_MARGIN);
         // Min corners are floored and max corners ceiled, and the loops are inclusive; for
         // example, x from 10.3 to 12.1 scans cells 10 through 13.
         int minX = (int)Math.floor(area.f_82288_);
         int minY = (int)Math.floor(area.f_82289_);
         int minZ = (int)Math.floor(area.f_82290_);
         int maxX = (int)Math.ceil(area.f_82291_);
         int maxY = (int)Math.ceil(area.f_82292_);
         int maxZ = (int)Math.ceil(area.f_82293_);
         BlockPos.MutableBlockPos blockPos = new BlockPos.MutableBlockPos();

         for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
               for (int z = minZ; z <= maxZ; z++) {
                  blockPos.m_122178_(x, y, z);
                  if (this.level.m_46805_(blockPos)) {
                     BlockState state = this.level.m_8055_(blockPos);
                     if (!state.m_60795_()) {
                        VoxelShape collisionShape = state.m_60812_(this.level, blockPos);
                        if (!collisionShape.m_83281_()) {
                           for (AABB localBox : collisionShape.m_83299_()) {
                              // Local boxes are in block space, from m_83299_ of the collision
                              // shape; the key pairs the cell with those local coordinates.
                              if (!(localBox.m_82362_() < MIN_BOX_SIZE) && !(localBox.m_82376_() < MIN_BOX_SIZE) && !(localBox.m_82385_() < MIN_BOX_SIZE)) {
                                 BlockShapeKey key = new BlockShapeKey(
                                    blockPos.m_7949_(), localBox.f_82288_, localBox.f_82289_, localBox.f_82290_, localBox.f_82291_, localBox.f_82292_, localBox.f_82293_
                                 );
                                 desired.add(key);
                                 // Overlapping rigs can want the same key; the existing collider
                                 // is reused rather than duplicated.
                                 if (!this.staticColliders.containsKey(key)) {
                                    this.staticColliders.put(key, this.createCollider(key));
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Runs after all rigs are scanned, so a key wanted by any rig survives.
      this.staticColliders.entrySet().removeIf(entry -> {
         if (desired.contains(entry.getKey())) {
            return false;
         } else {
            this.destroyCollider(entry.getValue());
            return true;
         }
      });
   }

   private void updateEntityCollision(Collection<? extends PhysicsBoundsProvider> rigs) {
      // Entity colliders are not diffed; they are all released and rebuilt because entities move
      // every tick.
      for (EntityCollider collider : this.entityColliders.values()) {
         this.destroyCollider(collider.actor());
      }

      this.entityColliders.clear();
      Set<Integer> processed = new HashSet<>();

      for (PhysicsBoundsProvider rig : rigs) {
         // Rig bounds and entity boxes are both grown by the same small amounts before the overlap
         // test.
         AABB tightBounds = rig.physicsBounds().m_82377_(0.04D, 0.02D, 0.04D);
         AABB queryBounds = rig.physicsBounds().m_82377_(ENTITY_QUERY_INFLATE_XZ, ENTITY_QUERY_INFLATE_Y, ENTITY_QUERY_INFLATE_XZ);

         for (LivingEntity living : this.level.m_6443_(LivingEntity.class, queryBounds, entity -> entity.m_6084_() && !entity.m_5833_())) {
            AABB rawBox = living.m_20191_();
            // Thanks to short-circuiting, an entity is marked processed only once it passes the
            // overlap test, so one rejected by one rig can still be taken by a later rig. The set
            // keeps an entity near several rigs from getting several colliders.
            if (rawBox.m_82377_(0.04D, 0.02D, 0.04D).m_82381_(tightBounds) && processed.add(living.m_19879_())) {
               AABB box = rawBox.m_82377_(ENTITY_COLLIDER_INFLATE_XZ, ENTITY_COLLIDER_INFLATE_Y, ENTITY_COLLIDER_INFLATE_XZ);
               if (!(box.m_82362_() < MIN_BOX_SIZE) && !(box.m_82376_() < MIN_BOX_SIZE) && !(box.m_82385_() < MIN_BOX_SIZE)) {
                  this.entityColliders.put(living.m_19879_(), new EntityCollider(this.createActorForBox(box)));
               }
            }
         }
      }
   }

   /**
    * Converts a block-local box to world space; for example, cell x 5 with local box 0 to 1 gives
    * center 5.5 and half extent 0.5.
    */
   private StaticCollider createCollider(BlockShapeKey key) {
      double sizeX = key.maxX - key.minX;
      double sizeY = key.maxY - key.minY;
      double sizeZ = key.maxZ - key.minZ;
      double centerX = key.pos.m_123341_() + (key.minX + key.maxX) * 0.5D;
      double centerY = key.pos.m_123342_() + (key.minY + key.maxY) * 0.5D;
      double centerZ = key.pos.m_123343_() + (key.minZ + key.maxZ) * 0.5D;
      PxVec3 position = new PxVec3((float)centerX, (float)centerY, (float)centerZ);
      PxQuat rotation = new PxQuat(0.0F, 0.0F, 0.0F, 1.0F);
      PxTransform transform = new PxTransform(position, rotation);
      PxShapeFlags flags = new PxShapeFlags(
         (byte)(PxShapeFlagEnum.eSIMULATION_SHAPE.value | PxShapeFlagEnum.eSCENE_QUERY_SHAPE.value)
      );
      PxBoxGeometry geometry = new PxBoxGeometry((float)(sizeX * 0.5D), (float)(sizeY * 0.5D), (float)(sizeZ * 0.5D));
      // The shape is exclusive to this actor; releasing the creation reference after attaching
      // leaves the actor holding it. The temporary native structs are destroyed once the actor is
      // in the scene.
      PxRigidStatic actor = EntityDamagePhysX.physics().createRigidStatic(transform);
      PxShape shape = EntityDamagePhysX.physics().createShape(geometry, EntityDamagePhysX.material(), true, flags);
      PxFilterData filterData = new PxFilterData(STATIC_GROUP, STATIC_MASK, 0, 0);
      shape.setSimulationFilterData(filterData);
      shape.setQueryFilterData(filterData);
      shape.setContactOffset(0.05F);
      shape.setRestOffset(0.0F);
      actor.attachShape(shape);
      shape.release();
      this.scene.addActor(actor);
      filterData.destroy();
      geometry.destroy();
      flags.destroy();
      transform.destroy();
      rotation.destroy();
      position.destroy();
      return new StaticCollider(actor);
   }

   /**
    * Same construction as the block collider, but the box is already in world space and the
    * contact offset is 0.04 instead of 0.05. Only the actor is returned.
    */
   private PxRigidStatic createActorForBox(AABB box) {
      double sizeX = box.m_82362_();
      double sizeY = box.m_82376_();
      double sizeZ = box.m_82385_();
      double centerX = (box.f_82288_ + box.f_82291_) * 0.5D;
      double centerY = (box.f_82289_ + box.f_82292_) * 0.5D;
      double centerZ = (box.f_82290_ + box.f_82293_) * 0.5D;
      PxVec3 position = new PxVec3((float)centerX, (float)centerY, (float)centerZ);
      PxQuat rotation = new PxQuat(0.0F, 0.0F, 0.0F, 1.0F);
      PxTransform transform = new PxTransform(position, rotation);
      PxShapeFlags flags = new PxShapeFlags(
         (byte)(PxShapeFlagEnum.eSIMULATION_SHAPE.value | PxShapeFlagEnum.eSCENE_QUERY_SHAPE.value)
      );
      PxBoxGeometry geometry = new PxBoxGeometry((float)(sizeX * 0.5D), (float)(sizeY * 0.5D), (float)(sizeZ * 0.5D));
      PxRigidStatic actor = EntityDamagePhysX.physics().createRigidStatic(transform);
      PxShape shape = EntityDamagePhysX.physics().createShape(geometry, EntityDamagePhysX.material(), true, flags);
      PxFilterData filterData = new PxFilterData(STATIC_GROUP, STATIC_MASK, 0, 0);
      shape.setSimulationFilterData(filterData);
      shape.setQueryFilterData(filterData);
      shape.setContactOffset(0.04F);
      shape.setRestOffset(0.0F);
      actor.attachShape(shape);
      shape.release();
      this.scene.addActor(actor);
      filterData.destroy();
      geometry.destroy();
      flags.destroy();
      transform.destroy();
      rotation.destroy();
      position.destroy();
      return actor;
   }

   private void destroyCollider(StaticCollider collider) {
      this.destroyCollider(collider.actor);
   }

   /**
    * Removes the actor from the scene when it is in one, then releases it whether or not it was.
    */
   private void destroyCollider(PxRigidStatic actor) {
      if (actor.getScene() != null) {
         this.scene.removeActor(actor, false);
      }

      actor.release();
   }

   /**
    * Holds the cell position plus local box bounds; record equality lets identical boxes in the
    * same cell match across calls.
    */
   private record BlockShapeKey(BlockPos pos, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
   }

   private record EntityCollider(PxRigidStatic actor) {
   }

   private record StaticCollider(PxRigidStatic actor) {
   }
}
