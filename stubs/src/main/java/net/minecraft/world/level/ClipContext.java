// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() {
        return this.from;
    }

    public Vec3 getTo() {
        return this.to;
    }

    /** Which block shape the ray tests: the flat world has only full cubes and air, so every kind uses the collision shape. */
    public enum Block {
        COLLIDER, OUTLINE, VISUAL
    }

    /** The flat world holds no fluid. */
    public enum Fluid {
        NONE, SOURCE_ONLY, ANY
    }
}
