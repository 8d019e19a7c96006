// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    /** Fired on the client when it leaves the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
