// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    private static final int CHARGE_DURATION = 25;

    /** isCharged: only a crossbow stack can be, and the stand-in's entities hold none. */
    public static boolean m_40932_(ItemStack stack) {
        return false;
    }

    /** getChargeDuration */
    public static int m_40939_(ItemStack stack) {
        return CHARGE_DURATION;
    }
}
