// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.network.chat;

/** Literal text. */
public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return this.text;
    }
}
