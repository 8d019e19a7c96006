// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.multiplayer;

/** The client's game mode: survival. */
public class MultiPlayerGameMode {
    public float m_105286_() {
        return 4.5F;
    }

    public float getPickRange() {
        return m_105286_();
    }

    public boolean m_105291_() {
        return false;
    }

    public boolean hasFarPickRange() {
        return m_105291_();
    }
}
