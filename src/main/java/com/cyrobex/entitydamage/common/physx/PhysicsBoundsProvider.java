/*
 * Supplies an AABB from an implementer such as DetachedBodyPartRig.
 */
package com.cyrobex.entitydamage.common.physx;

import net.minecraft.world.phys.AABB;

public interface PhysicsBoundsProvider {
	AABB physicsBounds();
}
