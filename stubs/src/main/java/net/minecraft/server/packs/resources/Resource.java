// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** A resource of the classpath pack. */
public class Resource {
    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    /** open */
    public InputStream m_215507_() throws IOException {
        return url.openStream();
    }
}
