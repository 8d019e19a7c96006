// Stand-in for Minecraft's network connection, written from this mod's calls: the one client of this
// process and what the server sends it.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * One process holds the integrated server and one client. The client plays as the first player who joined
 * ({@link #localPlayer}); every server player keeps a log of what was sent to it, and what was sent to the local
 * player is handled in the client's next tick.
 */
public final class ClientConnection {
    private static UUID localPlayer;
    private static final Queue<Runnable> INBOX = new ArrayDeque<>();
    private static final Map<UUID, List<String>> SENT = new HashMap<>();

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
    public static void send(UUID receiver, String what, Runnable clientHandler) {
        SENT.computeIfAbsent(receiver, ignored -> new ArrayList<>()).add(what);
        if (receiver.equals(localPlayer)) {
            INBOX.add(clientHandler);
        }
    }

    /** What the server has sent to this player so far. */
    public static List<String> sentTo(UUID receiver) {
        return SENT.getOrDefault(receiver, List.of());
    }

    /** Client tick: handles everything received, in order. */
    public static void handleReceived() {
        Runnable next;
        while ((next = INBOX.poll()) != null) {
            next.run();
        }
    }
}
