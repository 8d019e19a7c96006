// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

/** A stack of an item with a count and an optional tag. */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(Items.AIR, 0);
    public static final ItemStack EMPTY = f_41583_;

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item == null ? Items.AIR : item;
        this.count = count;
    }

    public boolean m_41619_() {
        return this == f_41583_ || this.item == Items.AIR || this.count <= 0;
    }

    public boolean isEmpty() {
        return m_41619_();
    }

    public Item getItem() {
        return m_41619_() ? Items.AIR : this.item;
    }

    public int getCount() {
        return m_41619_() ? 0 : this.count;
    }

    public boolean m_150930_(Item other) {
        return getItem() == other;
    }

    public boolean is(Item other) {
        return m_150930_(other);
    }

    public UseAnim m_41780_() {
        return getItem().getUseAnimation(this);
    }

    public UseAnim getUseAnimation() {
        return m_41780_();
    }

    public int getUseDuration() {
        return getItem().getUseDuration(this);
    }

    public CompoundTag getTag() {
        return this.tag;
    }

    public CompoundTag getOrCreateTag() {
        if (this.tag == null) {
            this.tag = new CompoundTag();
        }
        return this.tag;
    }

    public ItemStack copy() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(this.item, this.count);
        copy.tag = this.tag != null ? this.tag.copy() : null;
        return copy;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
