/*
 * Contract that lets the damage code treat an entity as a posed model: it reads the entity's pose,
 * placement, part visibility and fallback box, and pushes a pose back into it.
 */
package com.cyrobex.entitydamage.common.entity;

import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelPoseSnapshot;

import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface PoseDamageTargetEntity {
    UUID damageStateId();

    VoxelPoseSnapshot poseSnapshot();

    Vec3 modelBasePosition();

    boolean isPartVisible(VoxelBodyPart part);

    AABB fallbackBounds();

    void applyClientPose(VoxelPoseSnapshot pose);
}
