/*
 * Turns Blockbench model JSON into a voxel occupancy mask and a per-voxel color array for one body
 * part. loadSkeleton tries candidate file names in order, and tryLoad opens each through
 * ModResourceLoader and parses it. parseModel keeps the exportable cube elements, builds one
 * transform that centers their combined bounds in the part's render box and shrinks any axis that
 * is too large, then marks every grid cell that each transformed cube overlaps. A null result at
 * any stage means that candidate gave no usable voxels.
 */
package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.EntityDamageMod;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods; the private constructor below blocks instantiation.
 */
public final class BbModelVoxelLoader {
    /**
     * Prefix joined to every candidate name to form a resource path; it is also passed to the
     * texture loader along with the file name.
     */
    private static final String MODEL_ROOT = "assets/entity_damage/player_models/";

    private BbModelVoxelLoader() {
    }

    /**
     * Returns the first candidate whose mask has at least one voxel. A file that parses but marks
     * nothing counts as a failure, so a more general fallback such as arm.bbmodel still gets its
     * turn. Returns null only after every candidate fails.
     */
    static VoxelSkeletonData loadSkeleton(VoxelBodyPart part) {
        EntityDamageMod.LOGGER.info("Starting Blockbench skeleton load for part {}. Candidates: {}", part.name().toLowerCase(), String.join(", ", resourceCandidates(part)));
        for (String fileName : resourceCandidates(part)) {
            EntityDamageMod.LOGGER.debug("Trying Blockbench candidate {} for part {}.", fileName, part.name().toLowerCase());
            VoxelSkeletonData skeleton = tryLoad(part, fileName);
            if (skeleton != null && !skeleton.mask().isEmpty()) {
                EntityDamageMod.LOGGER.info("Loaded player model {} for {}. Voxels in mask: {}.", fileName, part.name().toLowerCase(), skeleton.mask().cardinality());
                return skeleton;
            }

            if (skeleton != null) {
                EntityDamageMod.LOGGER.warn("Candidate {} for {} returned an empty mask; trying next fallback candidate.", fileName, part.name().toLowerCase());
            } else {
                EntityDamageMod.LOGGER.debug("Candidate {} for {} did not produce skeleton data.", fileName, part.name().toLowerCase());
            }
        }

        EntityDamageMod.LOGGER.warn("No Blockbench skeleton model could be loaded for {}. Built-in fallback skeleton will be used.", part.name().toLowerCase());
        return null;
    }

    /**
     * Never throws: a missing resource, malformed JSON, a non-object root or any other exception
     * all end in null, so loadSkeleton simply moves on to the next candidate.
     */
    private static VoxelSkeletonData tryLoad(VoxelBodyPart part, String fileName) {
        String resourcePath = MODEL_ROOT + fileName;
        EntityDamageMod.LOGGER.debug("Opening Blockbench resource for {}: {}", part.name().toLowerCase(), resourcePath);

        try (InputStream inputStream = ModResourceLoader.open(resourcePath)) {
            // Try-with-resources accepts a null resource and skips closing it, so this check can
            // sit inside the try.
            if (inputStream == null) {
                EntityDamageMod.LOGGER.warn("Resource stream is null for {} (part {}). Resource was not found in mod file or classpath.", resourcePath, part.name().toLowerCase());
                return null;
            }

            EntityDamageMod.LOGGER.debug("Resource stream opened successfully for {} (part {}).", resourcePath, part.name().toLowerCase());
            try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                // getAsJsonObject throws if the top level is not an object; the catch below turns
                // that into null.
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                EntityDamageMod.LOGGER.debug("Parsed JSON for {} (part {}). Top-level keys: {}", resourcePath, part.name().toLowerCase(), root.keySet());

                return parseModel(part, root, fileName, resourcePath);
            }
        } catch (Exception exception) {
            // The exception is passed again as the last argument so the logger prints its stack
            // trace along with the message.
            EntityDamageMod.LOGGER.error("Failed to load Blockbench model {} for {}. Exception: {}: {}", resourcePath, part.name().toLowerCase(), exception.getClass().getName(), exception.getMessage(), exception);
            return null;
        }
    }

    /**
     * Sets the mask bit and color of each cell of the part that overlaps the box on all three
     * axes. Cell x spans [renderMinX + x, renderMinX + x + 1). Example: with renderMinX = -4 and a
     * box from -3.5 to -1.2, cells 0, 1 and 2 match, but cell 3 [-1, 0) does not. Later calls
     * overwrite colors where boxes overlap, and parts of a box outside the grid mark nothing.
     */
    private static void markCube(BitSet mask, int[] colors, VoxelBodyPart part, int color, double x1, double y1, double z1, double x2, double y2, double z2) {
        double minX = Math.min(x1, x2);
        double minY = Math.min(y1, y2);
        double minZ = Math.min(z1, z2);
        double maxX = Math.max(x1, x2);
        double maxY = Math.max(y1, y2);
        double maxZ = Math.max(z1, z2);

        for (int x = 0; x < part.sizeX(); x++) {
            double cellMinX = part.renderMinX() + x;
            double cellMaxX = cellMinX + 1.0D;
            // Rejecting on the outer axis first skips the whole inner y and z loops for that
            // column.
            if (!overlaps(cellMinX, cellMaxX, minX, maxX)) {
                continue;
            }

            for (int y = 0; y < part.sizeY(); y++) {
                double cellMinY = part.renderMinY() + y;
                double cellMaxY = cellMinY + 1.0D;
                if (!overlaps(cellMinY, cellMaxY, minY, maxY)) {
                    continue;
                }

                for (int z = 0; z < part.sizeZ(); z++) {
                    double cellMinZ = part.renderMinZ() + z;
                    double cellMaxZ = cellMinZ + 1.0D;
                    if (!overlaps(cellMinZ, cellMaxZ, minZ, maxZ)) {
                        continue;
                    }

                    int index = part.index(x, y, z);
                    mask.set(index);
                    colors[index] = color;
                }
            }
        }
    }

    /**
     * Strict comparisons mean ranges that only touch at an edge do not count. A box ending exactly
     * at 2.0 leaves the cell starting at 2.0 unmarked. A flat box with min equal to max marks a
     * cell only when the value lies strictly inside it.
     */
    private static boolean overlaps(double minA, double maxA, double minB, double maxB) {
        return minA < maxB && minB < maxA;
    }

    /**
     * Gives the same file names, in the same order, that loadSkeleton tries.
     */
    public static String[] candidates(VoxelBodyPart part) {
        return resourceCandidates(part).clone();
    }

    /**
     * Entry point for JSON that is already parsed; the resource path built here is used only in
     * log messages.
     */
    public static VoxelSkeletonData parseModel(VoxelBodyPart part, JsonObject root, String fileName) {
        return parseModel(part, root, fileName, MODEL_ROOT + fileName);
    }

    /**
     * Returns null when there is no elements array, no usable cube survives filtering, or no voxel
     * ends up marked. Textures are loaded before any of these checks.
     */
    private static VoxelSkeletonData parseModel(VoxelBodyPart part, JsonObject root, String fileName, String resourcePath) {
        Map<String, BufferedImage> textures = BbModelTextureLoader.loadTextures(root, MODEL_ROOT, fileName);
        JsonArray elements = root.has("elements") && root.get("elements").isJsonArray() ? root.getAsJsonArray("elements") : null;
        if (elements == null || elements.isEmpty()) {
            EntityDamageMod.LOGGER.warn("Blockbench model {} has no usable elements. Has 'elements' key: {}, element count: {}", resourcePath, root.has("elements"), elements == null ? 0 : elements.size());
            return null;
        }

        EntityDamageMod.LOGGER.debug("Blockbench model {} has {} elements and {} resolved textures.", resourcePath, elements.size(), textures.size());

        List<CubeDefinition> cubes = new ArrayList<>();
        BitSet mask = new BitSet(part.voxelCount());
        int[] colors = new int[part.voxelCount()];
        for (JsonElement element : elements) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject cube = element.getAsJsonObject();
            // Missing "type" or "export" keys count as a cube that is exported. An element is
            // dropped only when it names another type or sets export to false.
            if ((cube.has("type") && !"cube".equals(cube.get("type").getAsString()))
                    || (cube.has("export") && !cube.get("export").getAsBoolean())) {
                continue;
            }

            JsonArray from = cube.has("from") && cube.get("from").isJsonArray() ? cube.getAsJsonArray("from") : null;
            JsonArray to = cube.has("to") && cube.get("to").isJsonArray() ? cube.getAsJsonArray("to") : null;
            // Elements with fewer than three coordinates in either corner are skipped; any entries
            // past the third are ignored.
            if (from == null || to == null || from.size() < 3 || to.size() < 3) {
                continue;
            }

            // Color is resolved from the cube's JSON and the loaded textures before any geometry
            // is transformed.
            int color = BbModelTextureLoader.resolveCubeColor(cube, textures);
            // fromBounds orders each axis, so a "from" corner larger than "to" still gives a valid
            // box.
            cubes.add(CubeDefinition.fromBounds(
                    from.get(0).getAsDouble(),
                    from.get(1).getAsDouble(),
                    from.get(2).getAsDouble(),
                    to.get(0).getAsDouble(),
                    to.get(1).getAsDouble(),
                    to.get(2).getAsDouble(),
                    color));
        }

        if (cubes.isEmpty()) {
            EntityDamageMod.LOGGER.warn("Blockbench model {} produced zero usable cubes after filtering. Possible reasons: unsupported element types, missing from/to, or export=false.", resourcePath);
            return null;
        }

        // The transform comes from the union of all cubes, so it has to wait until every cube is
        // collected. One shared transform keeps the cubes' relative placement intact.
        ModelTransform transform = ModelTransform.centeredToPart(part, cubes);
        EntityDamageMod.LOGGER.debug("Applying transform for {} from {} cubes. sourceCenter=({}, {}, {}), targetCenter=({}, {}, {}), scale=({}, {}, {}).",
            resourcePath, cubes.size(), transform.sourceCenterX, transform.sourceCenterY, transform.sourceCenterZ,
            transform.targetCenterX, transform.targetCenterY, transform.targetCenterZ, transform.scaleX, transform.scaleY, transform.scaleZ);
        // Cubes are marked in element order, so where they overlap the later element's color wins.
        for (CubeDefinition cube : cubes) {
            markCube(mask,
                    colors,
                    part,
                    cube.color(),
                    transform.transformX(cube.minX()),
                    transform.transformY(cube.minY()),
                    transform.transformZ(cube.minZ()),
                    transform.transformX(cube.maxX()),
                    transform.transformY(cube.maxY()),
                    transform.transformZ(cube.maxZ()));
        }

        EntityDamageMod.LOGGER.debug("Voxelization result for {} (part {}): {} occupied voxels out of {}.",
                resourcePath, part.name().toLowerCase(), mask.cardinality(), part.voxelCount());

        // Cells left unmarked keep color 0 in the array.
        return mask.isEmpty() ? null : new VoxelSkeletonData(mask, colors);
    }

    /**
     * Switches on the enum constant's name, and any name not listed falls back to the left-leg
     * list. The shared files arm.bbmodel and leg.bbmodel are tried last by both sides.
     */
    private static String[] resourceCandidates(VoxelBodyPart part) {
        return switch (part.name()) {
            case "HEAD" -> new String[] {"head.bbmodel"};
            case "BODY" -> new String[] {"body.bbmodel"};
            case "RIGHT_ARM" -> new String[] {"right_arm.bbmodel", "arm_right.bbmodel", "arm.bbmodel"};
            case "LEFT_ARM" -> new String[] {"left_arm.bbmodel", "arm_left.bbmodel", "arm.bbmodel"};
            case "RIGHT_LEG" -> new String[] {"right_leg.bbmodel", "leg_right.bbmodel", "leg.bbmodel"};
            case "LEFT_LEG" -> new String[] {"left_leg.bbmodel", "leg_left.bbmodel", "leg.bbmodel"};
            default -> new String[] {"left_leg.bbmodel", "leg_left.bbmodel", "leg.bbmodel"};
        };
    }

    /**
     * Axis-aligned box in the model's own coordinates with min no greater than max on every axis,
     * plus the color resolved for it.
     */
    private record CubeDefinition(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int color) {
        static CubeDefinition fromBounds(double x1, double y1, double z1, double x2, double y2, double z2, int color) {
            return new CubeDefinition(
                    Math.min(x1, x2),
                    Math.min(y1, y2),
                    Math.min(z1, z2),
                    Math.max(x1, x2),
                    Math.max(y1, y2),
                    Math.max(z1, z2),
                    color);
        }
    }

    /**
     * Per-axis affine map from model space into part render space: subtract the source center,
     * multiply by the scale, then add the target center.
     */
    private record ModelTransform(
            double sourceCenterX,
            double sourceCenterY,
            double sourceCenterZ,
            double targetCenterX,
            double targetCenterY,
            double targetCenterZ,
            double scaleX,
            double scaleY,
            double scaleZ) {
        static ModelTransform centeredToPart(VoxelBodyPart part, List<CubeDefinition> cubes) {
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;

            for (CubeDefinition cube : cubes) {
                minX = Math.min(minX, cube.minX());
                minY = Math.min(minY, cube.minY());
                minZ = Math.min(minZ, cube.minZ());
                maxX = Math.max(maxX, cube.maxX());
                maxY = Math.max(maxY, cube.maxY());
                maxZ = Math.max(maxZ, cube.maxZ());
            }

            // Sizes are floored at one unit. Scaling only applies when a size exceeds the part's
            // size, so a flat or tiny model keeps scale 1.
            double sourceSizeX = Math.max(1.0D, maxX - minX);
            double sourceSizeY = Math.max(1.0D, maxY - minY);
            double sourceSizeZ = Math.max(1.0D, maxZ - minZ);

            // Models larger than the part are shrunk to fit; smaller ones keep their size
            double scaleX = sourceSizeX > part.sizeX() ? part.sizeX() / sourceSizeX : 1.0D;
            // Example: a model 32 units tall for a part 12 cells tall gets scaleY = 12 / 32 =
            // 0.375. Axes scale independently, so proportions can change.
            double scaleY = sourceSizeY > part.sizeY() ? part.sizeY() / sourceSizeY : 1.0D;
            double scaleZ = sourceSizeZ > part.sizeZ() ? part.sizeZ() / sourceSizeZ : 1.0D;

            // Middle of the part's render box. For example, renderMinX = -4 with sizeX = 8 gives
            // targetCenterX = 0.
            double targetCenterX = part.renderMinX() + part.sizeX() * 0.5D;
            double targetCenterY = part.renderMinY() + part.sizeY() * 0.5D;
            double targetCenterZ = part.renderMinZ() + part.sizeZ() * 0.5D;

            // Source center is the midpoint of the union bounds, so the model's bounding box ends
            // up centered in the part.
            return new ModelTransform(
                    (minX + maxX) * 0.5D,
                    (minY + maxY) * 0.5D,
                    (minZ + maxZ) * 0.5D,
                    targetCenterX,
                    targetCenterY,
                    targetCenterZ,
                    scaleX,
                    scaleY,
                    scaleZ);
        }

        /**
         * Example: with sourceCenterX = 8, scaleX = 0.5 and targetCenterX = 0, x = 16 maps to (16
         * - 8) * 0.5 + 0 = 4. Scales are always positive, so each cube's min corner still maps
         * below its max corner.
         */
        double transformX(double x) {
            return (x - sourceCenterX) * scaleX + targetCenterX;
        }

        double transformY(double y) {
            return (y - sourceCenterY) * scaleY + targetCenterY;
        }

        double transformZ(double z) {
            return (z - sourceCenterZ) * scaleZ + targetCenterZ;
        }
    }
}
