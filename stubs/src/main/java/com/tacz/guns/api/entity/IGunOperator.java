// Stand-in for TACZ, written from this mod's calls.
package com.tacz.guns.api.entity;

import net.minecraft.world.entity.LivingEntity;

/** The gun state of a living entity (TACZ mixes it into LivingEntity). Nobody here aims, so it is always 0. */
public interface IGunOperator {
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        // A new fixed operator per call; TACZ instead casts the entity itself.
        return () -> 0.0F;
    }

    /** Aiming progress, 0 (hip) to 1 (aiming down sights), as synced to clients. */
    float getSynAimingProgress();
}
