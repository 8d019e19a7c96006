// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    /** Opens the bytes of a resource (may fail with an IOException). */
    @FunctionalInterface
    public interface Opener {
        InputStream open() throws IOException;
    }

    private final String sourcePackId;
    private final Opener opener;

    public Resource(String sourcePackId, Opener opener) {
        this.sourcePackId = sourcePackId;
        this.opener = opener;
    }

    /** open */
    public InputStream m_215507_() throws IOException {
        return opener.open();
    }

    public String sourcePackId() {
        return sourcePackId;
    }
}
