// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.network.protocol;

/** A message from one side to the other; {@link #handle} runs on the receiving side. */
public interface Packet<T> {
    void handle(T listener);
}
