// Stand-in for TACZ, written from this mod's calls.
package com.tacz.guns.api.entity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/** The gun state of a living entity (TACZ mixes it into LivingEntity; the stand-in keeps one per entity). */
public interface IGunOperator {
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        return State.BY_ENTITY.computeIfAbsent(entity, ignored -> new State());
    }

    /** Aiming progress, 0 (hip) to 1 (aiming down sights), as synced to clients. */
    float getSynAimingProgress();

    /** Internal: the per-entity state. */
    final class State implements IGunOperator {
        private static final Map<LivingEntity, State> BY_ENTITY = new WeakHashMap<>();
        private float aimingProgress;

        @Override
        public float getSynAimingProgress() {
            return aimingProgress;
        }
    }
}
