/*
 * Registers four entity types in the entity_damage namespace through one deferred register, each
 * built lazily by a supplier that chains builder calls and ends with the full namespaced id as a
 * string. The RegistryObject fields resolve only after ENTITY_TYPES has been attached to an event
 * bus and registration has run. All four use MobCategory.MISC.
 */
package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.common.entity.BloodDecalEntity;
import com.cyrobex.entitydamage.common.entity.DetachedBodyPartEntity;
import com.cyrobex.entitydamage.common.entity.PlayerLimbHitboxEntity;
import com.cyrobex.entitydamage.common.entity.PlayerRagdollEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
  public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
      DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "entity_damage");

  /**
   * Unlike the other types, its factory is TaczCompat::createPlayerLimbHitboxEntity rather than a
   * constructor reference, and its chain passes the smallest sizes here (0.05F, 0.05F), 0 to
   * m_20702_ and Integer.MAX_VALUE to m_20717_.
   */
  public static final RegistryObject<EntityType<PlayerLimbHitboxEntity>> PLAYER_LIMB_HITBOX =
      ENTITY_TYPES.register(
          "player_limb_hitbox",
          () ->
              EntityType.Builder.<PlayerLimbHitboxEntity>m_20704_(
                      TaczCompat::createPlayerLimbHitboxEntity, MobCategory.MISC)
                  .m_20699_(0.05F, 0.05F)
                  .m_20716_()
                  .m_20698_()
                  .m_20702_(0)
                  .m_20717_(Integer.MAX_VALUE)
                  .m_20712_(
                      new ResourceLocation("entity_damage", "player_limb_hitbox")
                          .toString()));

  /**
   * Largest sizes of the four (0.8F by 1.8F); unlike the hitbox and blood decal chains, this one
   * skips m_20716_ and m_20698_.
   */
  public static final RegistryObject<EntityType<PlayerRagdollEntity>> PLAYER_RAGDOLL =
      ENTITY_TYPES.register(
          "player_ragdoll",
          () ->
              EntityType.Builder.<PlayerRagdollEntity>m_20704_(PlayerRagdollEntity::new, MobCategory.MISC)
                  .m_20699_(0.8F, 1.8F)
                  .m_20702_(64)
                  .m_20717_(1)
                  .m_20712_(new ResourceLocation("entity_damage", "player_ragdoll").toString()));

  public static final RegistryObject<EntityType<DetachedBodyPartEntity>> DETACHED_BODY_PART =
      ENTITY_TYPES.register(
          "detached_body_part",
          () ->
              EntityType.Builder.<DetachedBodyPartEntity>m_20704_(
                      DetachedBodyPartEntity::new, MobCategory.MISC)
                  .m_20699_(0.5F, 0.5F)
                  .m_20702_(48)
                  .m_20717_(1)
                  .m_20712_(
                      new ResourceLocation("entity_damage", "detached_body_part").toString()));

  /**
   * Shares m_20716_ and m_20698_ with the hitbox type but passes 32 and 2 where the ragdoll passes
   * 64 and 1.
   */
  public static final RegistryObject<EntityType<BloodDecalEntity>> BLOOD_DECAL =
      ENTITY_TYPES.register(
          "blood_decal",
          () ->
              EntityType.Builder.<BloodDecalEntity>m_20704_(BloodDecalEntity::new, MobCategory.MISC)
                  .m_20699_(0.5F, 0.5F)
                  .m_20716_()
                  .m_20698_()
                  .m_20702_(32)
                  .m_20717_(2)
                  .m_20712_(new ResourceLocation("entity_damage", "blood_decal").toString()));

  /**
   * Holds only static registry handles, so it is never instantiated.
   */
  private ModEntities() {}
}
