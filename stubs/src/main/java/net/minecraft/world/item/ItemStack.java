// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.item;

/** A stack of items. The stand-in's entities hold none, so the empty stack is the only one there is. */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(Items.AIR);

    private final Item item;

    private ItemStack(Item item) {
        this.item = item;
    }

    /**
     * Only an air item is empty here; a real stack is also empty at count zero.
     */
    public boolean m_41619_() {
        return this.item == Items.AIR;
    }

    public Item getItem() {
        return this.item;
    }

    public boolean m_150930_(Item other) {
        return this.item == other;
    }

    public UseAnim m_41780_() {
        return this.item.useAnimation();
    }
}
