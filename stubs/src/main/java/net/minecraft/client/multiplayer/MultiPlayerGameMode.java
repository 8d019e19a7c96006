// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.multiplayer;

/** The client's game mode: survival. */
public class MultiPlayerGameMode {
    public float m_105286_() {
        return 4.5F;
    }

    public boolean m_105291_() {
        return false;
    }
}
