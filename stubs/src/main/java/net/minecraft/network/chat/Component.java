// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.network.chat;

/** Chat text. */
public interface Component {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    String getString();
}
