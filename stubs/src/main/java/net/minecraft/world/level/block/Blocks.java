// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.level.block;

/** The two blocks of the flat world. */
public final class Blocks {
    public static final Block AIR = new Block(false);
    public static final Block STONE = new Block(true);

    private Blocks() {
    }
}
