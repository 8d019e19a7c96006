// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT,
    SERVER
}
