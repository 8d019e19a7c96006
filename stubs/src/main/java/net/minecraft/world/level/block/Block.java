// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final boolean solid;
    private final BlockState defaultState;

    public Block(String name, boolean solid) {
        this.name = name;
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

    @Override
    public String toString() {
        return "Block{minecraft:" + this.name + "}";
    }
}
