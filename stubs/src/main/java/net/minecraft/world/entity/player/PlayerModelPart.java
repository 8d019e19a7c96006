// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    JACKET,
    LEFT_SLEEVE,
    RIGHT_SLEEVE,
    LEFT_PANTS_LEG,
    RIGHT_PANTS_LEG,
    HAT;

    /** Bit of this part in the player's model customisation byte. */
    public int m_36445_() {
        return 1 << ordinal();
    }
}
