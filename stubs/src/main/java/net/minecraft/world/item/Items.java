// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item();
    public static final Item f_42717_ = new CrossbowItem();

    private Items() {
    }
}
