// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public class AABB {
    private static final double EPSILON = 1.0E-7D;

    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    /** Corners in any order: the box spans their min and max. */
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(Vec3 from, Vec3 to) {
        this(from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_);
    }

    /** The block's cell. */
    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    /** Box of the given size centred on {@code center}. */
    public static AABB m_165882_(Vec3 center, double sizeX, double sizeY, double sizeZ) {
        return new AABB(
                center.f_82479_ - sizeX / 2.0D, center.f_82480_ - sizeY / 2.0D, center.f_82481_ - sizeZ / 2.0D,
                center.f_82479_ + sizeX / 2.0D, center.f_82480_ + sizeY / 2.0D, center.f_82481_ + sizeZ / 2.0D);
    }

    public static AABB ofSize(Vec3 center, double sizeX, double sizeY, double sizeZ) {
        return m_165882_(center, sizeX, sizeY, sizeZ);
    }

    public Vec3 m_82399_() {
        return new Vec3(
                (this.f_82288_ + this.f_82291_) * 0.5D,
                (this.f_82289_ + this.f_82292_) * 0.5D,
                (this.f_82290_ + this.f_82293_) * 0.5D);
    }

    public Vec3 getCenter() {
        return m_82399_();
    }

    public double m_82362_() {
        return this.f_82291_ - this.f_82288_;
    }

    public double m_82376_() {
        return this.f_82292_ - this.f_82289_;
    }

    public double m_82385_() {
        return this.f_82293_ - this.f_82290_;
    }

    public AABB m_82377_(double dx, double dy, double dz) {
        return new AABB(
                this.f_82288_ - dx, this.f_82289_ - dy, this.f_82290_ - dz,
                this.f_82291_ + dx, this.f_82292_ + dy, this.f_82293_ + dz);
    }

    public AABB m_82400_(double amount) {
        return m_82377_(amount, amount, amount);
    }

    /** Stretches the box in the direction of the vector (the opposite side stays). */
    public AABB m_82369_(Vec3 delta) {
        double minX = this.f_82288_;
        double minY = this.f_82289_;
        double minZ = this.f_82290_;
        double maxX = this.f_82291_;
        double maxY = this.f_82292_;
        double maxZ = this.f_82293_;
        if (delta.f_82479_ < 0.0D) {
            minX += delta.f_82479_;
        } else {
            maxX += delta.f_82479_;
        }
        if (delta.f_82480_ < 0.0D) {
            minY += delta.f_82480_;
        } else {
            maxY += delta.f_82480_;
        }
        if (delta.f_82481_ < 0.0D) {
            minZ += delta.f_82481_;
        } else {
            maxZ += delta.f_82481_;
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Smallest box holding both. */
    public AABB m_82367_(AABB other) {
        return new AABB(
                Math.min(this.f_82288_, other.f_82288_), Math.min(this.f_82289_, other.f_82289_), Math.min(this.f_82290_, other.f_82290_),
                Math.max(this.f_82291_, other.f_82291_), Math.max(this.f_82292_, other.f_82292_), Math.max(this.f_82293_, other.f_82293_));
    }

    /** Open-interval overlap, as boxes that only touch do not intersect. */
    public boolean m_82381_(AABB other) {
        return this.f_82288_ < other.f_82291_ && this.f_82291_ > other.f_82288_
                && this.f_82289_ < other.f_82292_ && this.f_82292_ > other.f_82289_
                && this.f_82290_ < other.f_82293_ && this.f_82293_ > other.f_82290_;
    }

    public boolean m_82390_(Vec3 point) {
        return point.f_82479_ >= this.f_82288_ && point.f_82479_ < this.f_82291_
                && point.f_82480_ >= this.f_82289_ && point.f_82480_ < this.f_82292_
                && point.f_82481_ >= this.f_82290_ && point.f_82481_ < this.f_82293_;
    }

    /**
     * Slab test of the segment from -> to against this box: the point where the segment enters the box,
     * or empty when it misses or starts inside.
     */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double[] origin = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] delta = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
        double[] min = {this.f_82288_, this.f_82289_, this.f_82290_};
        double[] max = {this.f_82291_, this.f_82292_, this.f_82293_};
        double enter = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < EPSILON) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return Optional.empty();
                }
                continue;
            }
            double t1 = (min[axis] - origin[axis]) / delta[axis];
            double t2 = (max[axis] - origin[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
        }
        if (enter > exit || enter < 0.0D || enter > 1.0D) {
            return Optional.empty();
        }
        return Optional.of(new Vec3(
                origin[0] + delta[0] * enter,
                origin[1] + delta[1] * enter,
                origin[2] + delta[2] * enter));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AABB box)) {
            return false;
        }
        return Double.compare(box.f_82288_, this.f_82288_) == 0 && Double.compare(box.f_82289_, this.f_82289_) == 0
                && Double.compare(box.f_82290_, this.f_82290_) == 0 && Double.compare(box.f_82291_, this.f_82291_) == 0
                && Double.compare(box.f_82292_, this.f_82292_) == 0 && Double.compare(box.f_82293_, this.f_82293_) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[] {this.f_82288_, this.f_82289_, this.f_82290_, this.f_82291_, this.f_82292_, this.f_82293_});
    }

    @Override
    public String toString() {
        return "AABB[" + this.f_82288_ + ", " + this.f_82289_ + ", " + this.f_82290_ + "] -> ["
                + this.f_82291_ + ", " + this.f_82292_ + ", " + this.f_82293_ + "]";
    }
}
