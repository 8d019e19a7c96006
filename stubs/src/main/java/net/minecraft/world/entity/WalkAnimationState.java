// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.entity;

/** Limb swing state: speed eases towards the movement speed, position accumulates the speed. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(float targetSpeed, float factor) {
        this.speedOld = this.speed;
        this.speed += (targetSpeed - this.speed) * factor;
        this.position += this.speed;
    }

    public float m_267590_(float partialTick) {
        return this.position - this.speed * (1.0F - partialTick);
    }

    public float m_267711_(float partialTick) {
        return this.speedOld + (this.speed - this.speedOld) * partialTick;
    }
}
