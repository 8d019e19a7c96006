/*
 * Opens a resource by relative path, first from the entity_damage mod file found through ModList
 * and otherwise through this class's class loader. The caller owns and must close the returned
 * stream and must handle null, which comes back when neither source has the resource.
 */
package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.EntityDamageMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;

final class ModResourceLoader {
  private ModResourceLoader() {}

  static InputStream open(String resourcePath) throws IOException {
    EntityDamageMod.LOGGER.debug("Resolving mod resource path: {}", resourcePath);
    // ModList.get() is checked for null first, so a call before the mod list exists falls through
    // to the classpath instead of throwing.
    IModFileInfo modFileInfo =
        ModList.get() != null ? ModList.get().getModFileById("entity_damage") : null;

    if (modFileInfo == null) {
      EntityDamageMod.LOGGER.debug(
          "ModList did not return mod file for id {} while resolving {}. Falling back to classpath lookup.",
          "entity_damage",
          resourcePath);
    }

    if (modFileInfo != null) {
      // findResource takes path segments, so the path is split first.
      Path modPath = modFileInfo.getFile().findResource(split(resourcePath));
      EntityDamageMod.LOGGER.debug(
          "Resolved mod file candidate path for {}: {} (exists={}, directory={})",
          resourcePath,
          modPath,
          Files.exists(modPath),
          Files.isDirectory(modPath));
      // A missing path or a directory is skipped, and the classpath lookup below runs instead.
      if (Files.exists(modPath) && !Files.isDirectory(modPath)) {
        EntityDamageMod.LOGGER.debug("Opening resource {} from mod file path {}.", resourcePath, modPath);
        return Files.newInputStream(modPath);
      }
    }

    InputStream classpathStream =
        ModResourceLoader.class.getClassLoader().getResourceAsStream(resourcePath);
    if (classpathStream != null) {
      EntityDamageMod.LOGGER.debug("Opening resource {} from classpath.", resourcePath);
    } else {
      EntityDamageMod.LOGGER.warn(
          "Resource {} was not found in mod file path or classpath.", resourcePath);
    }
    // Null after the warning when both lookups failed.
    return classpathStream;
  }

  /**
   * Backslashes become slashes before splitting, so assets\x/y.png yields the segments assets, x
   * and y.png.
   */
  private static String[] split(String resourcePath) {
    return resourcePath.replace('\\', '/').split("/");
  }
}
