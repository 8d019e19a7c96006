// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, IModFileInfo> modFiles = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Null when no mod file with this id is loaded. */
    public IModFileInfo getModFileById(String modId) {
        return modFiles.get(modId);
    }

    /** Internal: the launcher adds a mod whose files live under root (a directory). */
    public void addModFile(String modId, Path root) {
        IModFile file = pathName -> {
            Path path = root;
            for (String part : pathName) {
                path = path.resolve(part);
            }
            return path;
        };
        modFiles.put(modId, () -> file);
    }
}
