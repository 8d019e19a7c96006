// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis handing out quaternions (right-handed, angle counter-clockwise looking down the axis). */
@FunctionalInterface
public interface Axis {
    Axis f_252495_ = radians -> new Quaternionf().rotationX(-radians);
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    Axis f_252393_ = radians -> new Quaternionf().rotationZ(-radians);
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf m_252961_(float radians);

    default Quaternionf m_252977_(float degrees) {
        return m_252961_(degrees * ((float) Math.PI / 180.0F));
    }
}
