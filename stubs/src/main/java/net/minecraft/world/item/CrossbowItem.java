// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

/** A crossbow: charged state kept in the stack's tag ("Charged"). */
public class CrossbowItem extends Item {
    private static final int BASE_CHARGE_DURATION = 25;

    public CrossbowItem(String id) {
        super(id);
    }

    public static boolean m_40932_(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        return tag != null && tag.m_128471_("Charged");
    }

    public static int m_40939_(ItemStack stack) {
        return BASE_CHARGE_DURATION;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }

    @Override
    public int getUseDuration(ItemStack stack) {
        return m_40939_(stack) + 3;
    }
}
