// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

public class NetworkEvent {
    private NetworkEvent() {
    }

    /** Handed to a message handler on the receiving side; that side's tick is already running it. */
    public static class Context {
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean packetHandled) {
        }
    }
}
