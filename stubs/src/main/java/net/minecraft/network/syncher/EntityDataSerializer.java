// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.network.syncher;

/** The kind of one synched value (values reach the client copy as they are). */
public interface EntityDataSerializer<T> {
}
