// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** The view: 4 blocks behind the camera entity's eyes (third person), looking along its view. */
public class Camera {
    private static final double THIRD_PERSON_DISTANCE = 4.0D;

    private Vec3 position;
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera for a frame. */
    public void setup(Entity entity, float partialTick) {
        Vec3 eyes = entity.m_20299_(partialTick);
        Vec3 view = entity.m_20252_(partialTick);
        this.position = eyes.m_82546_(view.m_82490_(THIRD_PERSON_DISTANCE));
        // yaw/pitch (degrees) of the view vector: yaw 0 looks along +z, pitch positive looks down
        float xRot = (float) Math.toDegrees(Math.asin(-Math.max(-1.0D, Math.min(1.0D, view.f_82480_))));
        float yRot = (float) Math.toDegrees(Math.atan2(-view.f_82479_, view.f_82481_));
        rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0.0F);
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** Turns camera-space quads (x right, y up) to face the camera. */
    public Quaternionf rotation() {
        return rotation;
    }
}
