// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.Level;

/** The client's copy of the overworld: entity copies made from what the server sends. */
public class ClientLevel extends Level {
    private static final long SEED = 42L;

    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection, long gameTime) {
        super(true, SEED);
        this.connection = connection;
        this.gameTime = gameTime;
    }

    public ClientPacketListener getConnection() {
        return this.connection;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<AbstractClientPlayer> m_6907_() {
        return (List<AbstractClientPlayer>) (List<?>) super.m_6907_();
    }

    /** Internal: the clock moves on at the start of a client tick, before the server's time and packets arrive. */
    public void advanceTime() {
        this.gameTime++;
    }

    /** Internal: the server's clock (sent every second). */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}
