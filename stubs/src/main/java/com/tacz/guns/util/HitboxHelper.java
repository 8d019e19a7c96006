// Stand-in for TACZ, written from this mod's calls.
package com.tacz.guns.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public final class HitboxHelper {
    private HitboxHelper() {
    }

    /**
     * The box a shot from {@code owner} should test against {@code entity}. TACZ moves it back to where the owner saw
     * it (latency compensation); the stand-in has no latency, so it is the entity's current box.
     */
    public static AABB getFixedBoundingBox(Entity entity, Entity owner) {
        return entity.m_20191_();
    }
}
