// Stand-in for TACZ, written from this mod's calls.
package com.tacz.guns.api.item;

import net.minecraft.world.entity.LivingEntity;

/** Implemented by gun items. */
public interface IGun {
    /** Whether the entity holds a gun in its main hand. */
    static boolean mainHandHoldGun(LivingEntity entity) {
        return entity.m_21205_().getItem() instanceof IGun;
    }
}
