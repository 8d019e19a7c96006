// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final boolean solid;
    private final BlockState defaultState;

    public Block(boolean solid) {
        this.solid = solid;
        this.defaultState = new BlockState(this);
    }

    /** Internal: a full solid cube (true) or nothing to collide with (false). */
    public boolean isSolid() {
        return this.solid;
    }

    public BlockState defaultBlockState() {
        return this.defaultState;
    }
}
