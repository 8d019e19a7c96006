// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private static final Direction[] BY_3D_DATA = values();

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /** The direction whose unit normal is closest to (x, y, z); NORTH for a zero vector. */
    public static Direction m_122366_(double x, double y, double z) {
        Direction nearest = NORTH;
        double best = 0.0D;
        for (Direction direction : BY_3D_DATA) {
            double dot = x * direction.stepX + y * direction.stepY + z * direction.stepZ;
            if (dot > best) {
                best = dot;
                nearest = direction;
            }
        }
        return nearest;
    }

    public static Direction m_122376_(int value) {
        return BY_3D_DATA[Math.abs(value % BY_3D_DATA.length)];
    }

    public int m_122411_() {
        return this.ordinal();
    }

    public int m_122429_() {
        return this.stepX;
    }

    public int getStepX() {
        return m_122429_();
    }

    public int m_122430_() {
        return this.stepY;
    }

    public int getStepY() {
        return m_122430_();
    }

    public int m_122431_() {
        return this.stepZ;
    }

    public int getStepZ() {
        return m_122431_();
    }

}
