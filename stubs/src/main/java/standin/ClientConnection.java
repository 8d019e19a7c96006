// Stand-in for Minecraft's network connection, written from this mod's calls: the one client of this
// process and what the server sends it.
package standin;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * One process holds the integrated server and one client. The client plays as the first player who joined
 * ({@link #localPlayer}); what was sent to the local player is handled in the client's next tick.
 */
public final class ClientConnection {
    private static UUID localPlayer;
    private static final Queue<Runnable> INBOX = new ArrayDeque<>();

    private ClientConnection() {
    }

    public static UUID localPlayer() {
        return localPlayer;
    }

    public static void setLocalPlayer(UUID playerId) {
        localPlayer = playerId;
        INBOX.clear();
    }

    /** Server side: sends a client-bound message; its handler runs on the client side in the client's next tick. */
    public static void send(UUID receiver, Runnable clientHandler) {
        // Messages for any other player are dropped; this process has one client.
        if (receiver.equals(localPlayer)) {
            INBOX.add(clientHandler);
        }
    }

    /** Client tick: handles everything received, in order. */
    public static void handleReceived() {
        Runnable next;
        while ((next = INBOX.poll()) != null) {
            next.run();
        }
    }
}
