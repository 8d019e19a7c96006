// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The resource manager of this stand-in: one pack, the classpath, read as assets/<namespace>/<path>. */
public final class ClasspathResourceManager implements ResourceManager {
    private final ClassLoader loader;

    public ClasspathResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        URL url = loader.getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        if (url == null) {
            return Optional.empty();
        }
        return Optional.of(new Resource(url));
    }
}
