// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.item;

public enum UseAnim {
    NONE,
    BLOCK,
    BOW,
    SPEAR,
    CROSSBOW,
    SPYGLASS,
    TOOT_HORN,
    BRUSH
}
