// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 f_82445_;

    protected HitResult(Vec3 location) {
        this.f_82445_ = location;
    }

    public Vec3 m_82450_() {
        return this.f_82445_;
    }

    public Vec3 getLocation() {
        return m_82450_();
    }

    public abstract HitResult.Type m_6662_();

    public HitResult.Type getType() {
        return m_6662_();
    }

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
