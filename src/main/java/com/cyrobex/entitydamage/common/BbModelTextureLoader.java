/*
 * Reads the images referenced by a Blockbench model JSON and reduces each cube to one flat RGB
 * color. loadTextures builds a map from texture id, with any leading '#' stripped, to an image.
 * Each image comes either from an embedded base64 data URI or from a file named by the last
 * segment of its path under the given resource root. resolveCubeColor looks up each face's texture
 * in that map, averages the opaque pixels inside the face's UV rectangle, and then averages those
 * face colors equally. The two calls share only the returned map, so loadTextures must run first
 * and its result be passed in.
 */
package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.EntityDamageMod;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class BbModelTextureLoader {
    private BbModelTextureLoader() {
    }

    /**
     * A missing or non-array "textures" entry yields an empty map. Definitions without a usable id
     * are skipped, and images that fail to load are logged and left out. A repeated id overwrites
     * the earlier image because put replaces it.
     */
    static Map<String, BufferedImage> loadTextures(JsonObject root, String resourceRoot, String modelFileName) {
        Map<String, BufferedImage> textures = new HashMap<>();
        JsonArray textureDefinitions = root.has("textures") && root.get("textures").isJsonArray()
                ? root.getAsJsonArray("textures")
                : null;
        if (textureDefinitions == null) {
            return textures;
        }

        for (JsonElement element : textureDefinitions) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject textureObject = element.getAsJsonObject();
            // The id is normalized the same way as face references in textureForFace, so "#0" and
            // "0" land on the same key.
            String textureKey = textureObject.has("id") ? normalizeTextureKey(textureObject.get("id").getAsString()) : null;
            if (textureKey == null || textureKey.isBlank()) {
                continue;
            }

            BufferedImage image = loadTexture(textureObject, resourceRoot);
            if (image != null) {
                textures.put(textureKey, image);
            } else {
                EntityDamageMod.LOGGER.warn("Blockbench model {} has texture {} but it could not be loaded.", modelFileName, textureKey);
            }
        }

        return textures;
    }

    static int resolveCubeColor(JsonObject cube, Map<String, BufferedImage> textures) {
        // Default color for cubes without usable texture data
        if (!cube.has("faces") || !cube.get("faces").isJsonObject() || textures.isEmpty()) {
            return VoxelBodyPart.BONE_COLOR;
        }

        long totalRed = 0L;
        long totalGreen = 0L;
        long totalBlue = 0L;
        long samples = 0L;
        JsonObject faces = cube.getAsJsonObject("faces");
        for (Map.Entry<String, JsonElement> entry : faces.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }

            JsonObject face = entry.getValue().getAsJsonObject();
            BufferedImage texture = textureForFace(face, textures);
            if (texture == null) {
                continue;
            }

            int color = averageFaceColor(face, texture);
            int alpha = (color >>> 24) & 0xFF;
            // This threshold also drops faces for which averageFaceColor returned 0 (no UV, an
            // empty span or no opaque pixels), so they do not pull the average toward black.
            if (alpha < 16) {
                continue;
            }

            totalRed += (color >> 16) & 0xFF;
            totalGreen += (color >> 8) & 0xFF;
            totalBlue += color & 0xFF;
            samples++;
        }

        if (samples == 0L) {
            return VoxelBodyPart.BONE_COLOR;
        }

        // Every face counts equally regardless of its pixel area. For example, faces averaging red
        // 200 and 100 give red 150.
        int red = (int) Math.max(0L, Math.min(255L, totalRed / samples));
        int green = (int) Math.max(0L, Math.min(255L, totalGreen / samples));
        int blue = (int) Math.max(0L, Math.min(255L, totalBlue / samples));
        // The result carries no alpha byte, unlike the ARGB values averaged from the faces.
        return (red << 16) | (green << 8) | blue;
    }

    private static BufferedImage loadTexture(JsonObject textureDefinition, String resourceRoot) {
        String source = textureDefinition.has("source") ? textureDefinition.get("source").getAsString() : "";
        // If base64 decoding or image reading throws, the error is logged and the path lookup
        // below is still tried. A null from ImageIO.read is returned directly without that
        // fallback.
        if (source.startsWith("data:image/")) {
            int separator = source.indexOf(',');
            if (separator >= 0 && separator + 1 < source.length()) {
                try {
                    byte[] data = Base64.getDecoder().decode(source.substring(separator + 1).getBytes(StandardCharsets.UTF_8));
                    return ImageIO.read(new ByteArrayInputStream(data));
                } catch (Exception exception) {
                    EntityDamageMod.LOGGER.error("Failed to decode embedded Blockbench texture.", exception);
                }
            }
        }

        String path = textureDefinition.has("path") ? textureDefinition.get("path").getAsString() : "";
        // Only the final path segment is used, so the directories in the path are ignored.
        // resourceRoot is joined without adding a separator, so any separator must already end it.
        String fileName = extractFileName(path);
        if (fileName.isBlank()) {
            return null;
        }

        try (InputStream textureStream = ModResourceLoader.open(resourceRoot + fileName)) {
            // A null stream means the resource was not found. That yields null, and loadTextures
            // then logs a warning.
            return textureStream == null ? null : ImageIO.read(textureStream);
        } catch (Exception exception) {
            EntityDamageMod.LOGGER.error("Failed to read external Blockbench texture {}.", fileName, exception);
            return null;
        }
    }

    private static BufferedImage textureForFace(JsonObject face, Map<String, BufferedImage> textures) {
        if (!face.has("texture") || face.get("texture").isJsonNull()) {
            return null;
        }

        String textureKey = normalizeTextureKey(face.get("texture").getAsString());
        return textures.get(textureKey);
    }

    private static int averageFaceColor(JsonObject face, BufferedImage texture) {
        JsonArray uv = face.has("uv") && face.get("uv").isJsonArray() ? face.getAsJsonArray("uv") : null;
        if (uv == null || uv.size() < 4) {
            return 0;
        }

        // UV corners may come in either order, and min/max makes the rectangle independent of that
        // order.
        double minU = Math.min(uv.get(0).getAsDouble(), uv.get(2).getAsDouble());
        double maxU = Math.max(uv.get(0).getAsDouble(), uv.get(2).getAsDouble());
        double minV = Math.min(uv.get(1).getAsDouble(), uv.get(3).getAsDouble());
        double maxV = Math.max(uv.get(1).getAsDouble(), uv.get(3).getAsDouble());

        // The values are treated as texture pixel coordinates. For uv [2.5, 0, 5.2, 4],
        // floor(2.5)=2 to ceil(5.2)-1=5 gives columns 2..5. A zero-width span such as u 3..3 gives
        // minX 3 > maxX 2, so no pixels are read and 0 is returned.
        int minX = clamp((int) Math.floor(minU), 0, texture.getWidth() - 1);
        int maxX = clamp((int) Math.ceil(maxU) - 1, 0, texture.getWidth() - 1);
        int minY = clamp((int) Math.floor(minV), 0, texture.getHeight() - 1);
        int maxY = clamp((int) Math.ceil(maxV) - 1, 0, texture.getHeight() - 1);

        long totalAlpha = 0L;
        long totalRed = 0L;
        long totalGreen = 0L;
        long totalBlue = 0L;
        long samples = 0L;

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                int color = texture.getRGB(x, y);
                int alpha = (color >>> 24) & 0xFF;
                // Nearly transparent pixels are excluded so that cut-out areas of a face do not
                // darken its color.
                if (alpha < 16) {
                    continue;
                }

                totalAlpha += alpha;
                totalRed += (color >> 16) & 0xFF;
                totalGreen += (color >> 8) & 0xFF;
                totalBlue += color & 0xFF;
                samples++;
            }
        }

        if (samples == 0L) {
            return 0;
        }

        int alpha = (int) Math.max(0L, Math.min(255L, totalAlpha / samples));
        int red = (int) Math.max(0L, Math.min(255L, totalRed / samples));
        int green = (int) Math.max(0L, Math.min(255L, totalGreen / samples));
        int blue = (int) Math.max(0L, Math.min(255L, totalBlue / samples));
        // When any pixel is kept, the packed alpha is at least 16, so a return of 0 can only mean
        // no data.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private static String normalizeTextureKey(String textureKey) {
        if (textureKey == null) {
            return "";
        }

        // Only one leading '#' is removed, so "##a" becomes "#a".
        return textureKey.startsWith("#") ? textureKey.substring(1) : textureKey;
    }

    private static String extractFileName(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }

        // Both forward and backward slashes are recognized as path separators, whichever appears
        // last.
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return index >= 0 ? path.substring(index + 1) : path;
    }

    /**
     * The code assumes min is not above max. For a 1-pixel-wide texture both bounds are 0, so
     * every value clamps to 0.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }

        if (value > max) {
            return max;
        }

        return value;
    }
}
