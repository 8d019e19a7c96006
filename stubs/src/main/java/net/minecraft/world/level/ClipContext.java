// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A ray from one point to another; the flat world has only full cubes and air, and no fluid. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() {
        return this.from;
    }

    public Vec3 getTo() {
        return this.to;
    }

    /** Which block shape the ray tests: every kind is the collision shape here. */
    public enum Block {
        COLLIDER
    }

    public enum Fluid {
        NONE
    }
}
