// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.item;

/** An item kind; the id is its registry name (e.g. "minecraft:crossbow"). */
public class Item {
    private final String id;

    public Item(String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    /** Ticks the item can be used (held) for; 0 = not usable. */
    public int getUseDuration(ItemStack stack) {
        return 0;
    }

    @Override
    public String toString() {
        return this.id;
    }
}
