// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.client.event;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    private final MultiPlayerGameMode multiPlayerGameMode;
    private final LocalPlayer player;

    public ClientPlayerNetworkEvent(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player) {
        this.multiPlayerGameMode = multiPlayerGameMode;
        this.player = player;
    }

    /** May be null when the client had no player yet. */
    public LocalPlayer getPlayer() {
        return player;
    }

    /** Fired on the client when it leaves the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        /** The connection is not modelled here (one process): pass null. */
        public LoggingOut(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player, Object connection) {
            super(multiPlayerGameMode, player);
        }
    }
}
