// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientLevel;

/** The client side that handles game packets. */
public interface ClientGamePacketListener {
    ClientLevel level();
}
