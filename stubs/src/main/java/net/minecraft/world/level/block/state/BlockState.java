// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block m_60734_() {
        return this.block;
    }

    public boolean m_60795_() {
        return this.block == Blocks.AIR;
    }

    /** Full cube for a solid block, empty otherwise (block-local coordinates). */
    public VoxelShape m_60812_(Level level, BlockPos pos) {
        // Level and position are ignored; the real state's shape can depend on them.
        return this.block.isSolid() ? Shapes.block() : Shapes.empty();
    }
}
