// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(false, location, direction, blockPos, inside);
    }

    private BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.blockPos = blockPos;
    }

    public static BlockHitResult m_82426_(Vec3 location, Direction direction, BlockPos blockPos) {
        return new BlockHitResult(true, location, direction, blockPos, false);
    }

    public BlockPos m_82425_() {
        return this.blockPos;
    }

    public Direction m_82434_() {
        return this.direction;
    }

    public Direction getDirection() {
        return m_82434_();
    }

    @Override
    public HitResult.Type m_6662_() {
        return this.miss ? HitResult.Type.MISS : HitResult.Type.BLOCK;
    }

    @Override
    public String toString() {
        return "BlockHitResult[" + m_6662_() + " " + this.blockPos + " " + this.direction + " at " + m_82450_() + "]";
    }
}
