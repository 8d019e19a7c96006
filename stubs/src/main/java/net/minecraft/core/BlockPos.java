// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.core;

import net.minecraft.util.Mth;

public class BlockPos {
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block holding the point. */
    public static BlockPos m_274446_(Position position) {
        return m_274561_(position.x(), position.y(), position.z());
    }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    public int m_123341_() {
        return this.x;
    }

    public int m_123342_() {
        return this.y;
    }

    public int m_123343_() {
        return this.z;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BlockPos pos)) {
            return false;
        }
        return this.m_123341_() == pos.m_123341_() && this.m_123342_() == pos.m_123342_() && this.m_123343_() == pos.m_123343_();
    }

    @Override
    public int hashCode() {
        return (this.m_123342_() + this.m_123343_() * 31) * 31 + this.m_123341_();
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public BlockPos.MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public BlockPos m_7949_() {
            return new BlockPos(this.x, this.y, this.z);
        }
    }
}
