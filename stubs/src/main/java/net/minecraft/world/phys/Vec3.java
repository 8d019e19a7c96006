// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;

public class Vec3 implements Position {
    public static final Vec3 f_82478_ = new Vec3(0.0D, 0.0D, 0.0D);

    /**
     * Each coordinate is held in two final fields with equal values, while Minecraft has one field
     * per coordinate; every method here reads only the official-name copy.
     */
    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;
    // official names of the same coordinates (used by the mod's official-name files)
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 atCenterOf(BlockPos pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
    }

    @Override
    public double x() {
        return this.x;
    }

    @Override
    public double y() {
        return this.y;
    }

    @Override
    public double z() {
        return this.z;
    }

    public Vec3 m_82549_(Vec3 other) {
        return new Vec3(this.x + other.x, this.y + other.y, this.z + other.z);
    }

    public Vec3 add(Vec3 other) {
        return m_82549_(other);
    }

    public Vec3 m_82520_(double dx, double dy, double dz) {
        return new Vec3(this.x + dx, this.y + dy, this.z + dz);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return m_82520_(dx, dy, dz);
    }

    public Vec3 m_82546_(Vec3 other) {
        return new Vec3(this.x - other.x, this.y - other.y, this.z - other.z);
    }

    public Vec3 subtract(Vec3 other) {
        return m_82546_(other);
    }

    public Vec3 m_82490_(double factor) {
        return new Vec3(this.x * factor, this.y * factor, this.z * factor);
    }

    public Vec3 scale(double factor) {
        return m_82490_(factor);
    }

    /** Unit vector; the zero vector for a (near) zero length. */
    public Vec3 m_82541_() {
        double length = Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
        return length < 1.0E-4D ? f_82478_ : new Vec3(this.x / length, this.y / length, this.z / length);
    }

    public Vec3 normalize() {
        return m_82541_();
    }

    public double m_82553_() {
        return Math.sqrt(m_82556_());
    }

    public double m_82556_() {
        return this.x * this.x + this.y * this.y + this.z * this.z;
    }

    public double lengthSqr() {
        return m_82556_();
    }

    public double m_82554_(Vec3 other) {
        return Math.sqrt(m_82557_(other));
    }

    public double distanceTo(Vec3 other) {
        return m_82554_(other);
    }

    public double m_82557_(Vec3 other) {
        double dx = other.x - this.x;
        double dy = other.y - this.y;
        double dz = other.z - this.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 other) {
        return m_82557_(other);
    }

    public double m_82526_(Vec3 other) {
        return this.x * other.x + this.y * other.y + this.z * other.z;
    }

    public Vec3 cross(Vec3 other) {
        return new Vec3(
                this.y * other.z - this.z * other.y,
                this.z * other.x - this.x * other.z,
                this.x * other.y - this.y * other.x);
    }

    /** Linear interpolation from this towards {@code to} by {@code delta}. */
    public Vec3 m_165921_(Vec3 to, double delta) {
        return new Vec3(this.x + (to.x - this.x) * delta, this.y + (to.y - this.y) * delta, this.z + (to.z - this.z) * delta);
    }

    public double m_165925_() {
        return this.x * this.x + this.z * this.z;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Vec3 vec)) {
            return false;
        }
        return Double.compare(vec.x, this.x) == 0 && Double.compare(vec.y, this.y) == 0 && Double.compare(vec.z, this.z) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(this.x);
        int result = (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(this.y);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(this.z);
        return 31 * result + (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}
