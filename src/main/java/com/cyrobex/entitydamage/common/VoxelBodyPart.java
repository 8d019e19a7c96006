/*
 * Defines six body parts as voxel grids, each with a grid size, a render origin, a hit box in
 * local units and a shell color. The constructor builds three masks that share one index layout: a
 * one-voxel outer shell, a skeleton taken from BbModelVoxelLoader or built from fixed boxes when
 * that yields nothing, and flesh as every voxel in neither. Callers take cloned default masks to
 * change and compare them with the defaults to test intactness. Local hit points map to voxel
 * coordinates through the clamp methods, with Y counted down from the hit box top.
 */
package com.cyrobex.entitydamage.common;

import java.util.BitSet;

public enum VoxelBodyPart {
    /**
     * Arguments are grid size, render minimum, hit box min and max, then shell color; HEAD's 8
     * voxels at VOXEL_BLOCK_SIZE span 0.5, matching its hit box from -0.25 to 0.25 and from 1.5 to
     * 2.0.
     */
    HEAD(8, 8, 8, -4, -8, -4, -0.25D, 1.5D, -0.25D, 0.25D, 2.0D, 0.25D, 0xE3BC97),
    BODY(8, 12, 4, -4, 0, -2, -0.25D, 0.75D, -0.125D, 0.25D, 1.5D, 0.125D, 0x566F88),
    RIGHT_ARM(4, 12, 4, -3, -2, -2, -0.5D, 0.75D, -0.125D, -0.25D, 1.5D, 0.125D, 0xE3BC97),
    LEFT_ARM(4, 12, 4, -1, -2, -2, 0.25D, 0.75D, -0.125D, 0.5D, 1.5D, 0.125D, 0xE3BC97),
    RIGHT_LEG(4, 12, 4, -2, 0, -2, -0.25D, 0.0D, -0.125D, 0.0D, 0.75D, 0.125D, 0x33404B),
    LEFT_LEG(4, 12, 4, -2, 0, -2, 0.0D, 0.0D, -0.125D, 0.25D, 0.75D, 0.125D, 0x33404B);

    /**
     * Used for any skeleton voxel whose stored color is 0 or whose index is out of range.
     */
    public static final int BONE_COLOR = 0xEEE8DD;

    public static final double VOXEL_BLOCK_SIZE = 1.0D / 16.0D;

    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int renderMinX;
    private final int renderMinY;
    private final int renderMinZ;
    private final double hitMinX;
    private final double hitMinY;
    private final double hitMinZ;
    private final double hitMaxX;
    private final double hitMaxY;
    private final double hitMaxZ;
    private final int shellColor;
    private final BitSet defaultShellMask;
    private final BitSet defaultFleshMask;
    private final BitSet skeletonMask;
    /**
     * Holds at least voxelCount entries once the constructor ends; a 0 entry reads as BONE_COLOR.
     */
    private final int[] skeletonColors;

    VoxelBodyPart(
            int sizeX,
            int sizeY,
            int sizeZ,
            int renderMinX,
            int renderMinY,
            int renderMinZ,
            double hitMinX,
            double hitMinY,
            double hitMinZ,
            double hitMaxX,
            double hitMaxY,
            double hitMaxZ,
            int shellColor
    ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.renderMinX = renderMinX;
        this.renderMinY = renderMinY;
        this.renderMinZ = renderMinZ;
        this.hitMinX = hitMinX;
        this.hitMinY = hitMinY;
        this.hitMinZ = hitMinZ;
        this.hitMaxX = hitMaxX;
        this.hitMaxY = hitMaxY;
        this.hitMaxZ = hitMaxZ;
        this.shellColor = shellColor;
        // The shell is built first and the flesh last, because createFleshMask reads both the
        // shell and skeleton fields.
        this.defaultShellMask = createShellMask();
        // The loader receives this constant mid-construction, after the size, hit box and color
        // fields are set.
        VoxelSkeletonData loadedSkeleton = BbModelVoxelLoader.loadSkeleton(this);
        BitSet resolvedSkeletonMask;
        int[] resolvedSkeletonColors;
        // A null result or an empty loaded mask falls back to the fixed skeleton boxes in
        // BONE_COLOR.
        if (loadedSkeleton == null || loadedSkeleton.mask().isEmpty()) {
            resolvedSkeletonMask = createSkeletonMask();
            resolvedSkeletonColors = createSkeletonColors(resolvedSkeletonMask, BONE_COLOR);
        } else {
            resolvedSkeletonMask = loadedSkeleton.maskCopy();
            resolvedSkeletonColors = normalizeSkeletonColors(loadedSkeleton.colorsCopy(), resolvedSkeletonMask, BONE_COLOR);
        }
        // Guarantees the color array covers every grid index before it is stored.
        if (resolvedSkeletonColors == null || resolvedSkeletonColors.length < voxelCount()) {
            resolvedSkeletonColors = createSkeletonColors(resolvedSkeletonMask, BONE_COLOR);
        }
        this.skeletonMask = resolvedSkeletonMask;
        this.skeletonColors = resolvedSkeletonColors;
        this.defaultFleshMask = createFleshMask();
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    public int renderMinX() {
        return renderMinX;
    }

    public int renderMinY() {
        return renderMinY;
    }

    public int renderMinZ() {
        return renderMinZ;
    }

    public double hitMinX() {
        return hitMinX;
    }

    public double hitMinY() {
        return hitMinY;
    }

    public double hitMinZ() {
        return hitMinZ;
    }

    public double hitMaxX() {
        return hitMaxX;
    }

    public double hitMaxY() {
        return hitMaxY;
    }

    public double hitMaxZ() {
        return hitMaxZ;
    }

    public int shellColor() {
        return shellColor;
    }

    /**
     * HEAD gives 8*8*8 = 512 voxels, BODY 8*12*4 = 384.
     */
    public int voxelCount() {
        return sizeX * sizeY * sizeZ;
    }

    /**
     * X varies fastest, then Y, then Z; for BODY, index(1, 2, 3) = 1 + 8*(2 + 12*3) = 305.
     * Coordinates are not range-checked.
     */
    public int index(int x, int y, int z) {
        return x + sizeX * (y + sizeY * z);
    }

    /**
     * Bounds are inclusive on all six faces.
     */
    public boolean contains(double localX, double localY, double localZ) {
        return localX >= hitMinX && localX <= hitMaxX
                && localY >= hitMinY && localY <= hitMaxY
                && localZ >= hitMinZ && localZ <= hitMaxZ;
    }

    /**
     * Each axis contributes 0 when inside its range, so a point inside the box gives 0.
     */
    public double distanceToBoxSqr(double localX, double localY, double localZ) {
        double dx = distanceToAxis(localX, hitMinX, hitMaxX);
        double dy = distanceToAxis(localY, hitMinY, hitMaxY);
        double dz = distanceToAxis(localZ, hitMinZ, hitMaxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * For HEAD, localX 0.0 gives (0.0 + 0.25) / 0.0625 = 4.0.
     */
    public double clampVoxelX(double localX) {
        return clampToVoxelRange((localX - hitMinX) / VOXEL_BLOCK_SIZE, sizeX);
    }

    /**
     * Y is measured from the top of the hit box, so voxel row 0 is the highest; for HEAD, localY
     * 2.0 gives 0 and 1.5 gives 8, clamped just below 8.
     */
    public double clampVoxelY(double localY) {
        return clampToVoxelRange((hitMaxY - localY) / VOXEL_BLOCK_SIZE, sizeY);
    }

    public double clampVoxelZ(double localZ) {
        return clampToVoxelRange((localZ - hitMinZ) / VOXEL_BLOCK_SIZE, sizeZ);
    }

    /**
     * Returns a clone so callers can clear bits without touching the default.
     */
    public BitSet createFreshShellMask() {
        return (BitSet) defaultShellMask.clone();
    }

    /**
     * BitSet equality compares set bits, so any cleared shell voxel makes this false.
     */
    public boolean isShellIntact(BitSet mask) {
        return defaultShellMask.equals(mask);
    }

    /**
     * A clone, so changes by the caller do not reach the stored skeleton.
     */
    public BitSet skeletonMask() {
        return (BitSet) skeletonMask.clone();
    }

    /**
     * Out-of-range indices answer false instead of reading beyond the grid.
     */
    public boolean hasSkeletonVoxel(int index) {
        return index >= 0 && index < voxelCount() && skeletonMask.get(index);
    }

    public BitSet createFreshFleshMask() {
        return (BitSet) defaultFleshMask.clone();
    }

    public boolean isFleshIntact(BitSet mask) {
        return defaultFleshMask.equals(mask);
    }

    /**
     * Falls back to BONE_COLOR both for indices outside the array and for unset 0 entries.
     */
    public int skeletonColor(int index) {
        if (index < 0 || index >= skeletonColors.length) {
            return BONE_COLOR;
        }
        int color = skeletonColors[index];
        return color != 0 ? color : BONE_COLOR;
    }

    /**
     * Sets every voxel on any face of the grid; for HEAD this is 512 minus the 6*6*6 interior, 296
     * voxels.
     */
    private BitSet createShellMask() {
        BitSet mask = new BitSet(voxelCount());
        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                for (int z = 0; z < sizeZ; z++) {
                    if (x == 0 || x == sizeX - 1 || y == 0 || y == sizeY - 1 || z == 0 || z == sizeZ - 1) {
                        mask.set(index(x, y, z));
                    }
                }
            }
        }
        return mask;
    }

    /**
     * Flesh is the interior cells not taken by the skeleton, so the three masks never overlap.
     */
    private BitSet createFleshMask() {
        BitSet mask = new BitSet(voxelCount());
        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                for (int z = 0; z < sizeZ; z++) {
                    int index = index(x, y, z);
                    if (!defaultShellMask.get(index) && !skeletonMask.get(index)) {
                        mask.set(index);
                    }
                }
            }
        }
        return mask;
    }

    /**
     * Dispatches on the constant name; the default branch serves RIGHT_LEG and LEFT_LEG.
     */
    private BitSet createSkeletonMask() {
        BitSet mask = new BitSet(voxelCount());
        switch (name()) {
            case "HEAD" -> {
                // The clears run after the sets, so the cells they cover on the z = 1 face stay
                // empty in the final mask.
                setHollowBox(mask, 1, 0, 1, 6, 5, 6);
                setBox(mask, 2, 5, 1, 5, 5, 2);
                setBox(mask, 2, 6, 1, 5, 7, 5);
                clearBox(mask, 2, 2, 1, 3, 3, 1);
                clearBox(mask, 4, 2, 1, 5, 3, 1);
                clearBox(mask, 3, 4, 1, 4, 4, 1);
            }
            case "BODY" -> {
                setBox(mask, 3, 1, 2, 4, 10, 2);
                setBox(mask, 3, 3, 1, 4, 8, 1);
                setBox(mask, 2, 1, 1, 5, 2, 2);
                setBox(mask, 2, 9, 1, 5, 10, 2);
                // Rows 3 through 8 get a full-width strip on z = 1 plus single cells at x = 1 and
                // x = 6 on z = 2.
                for (int y = 3; y <= 8; y++) {
                    setBox(mask, 1, y, 1, 6, y, 1);
                    setBox(mask, 1, y, 2, 1, y, 2);
                    setBox(mask, 6, y, 2, 6, y, 2);
                }
            }
            // Both arms share one layout; the leg branch differs only in its first box reaching y
            // = 5 instead of 4.
            case "RIGHT_ARM", "LEFT_ARM" -> {
                setBox(mask, 1, 1, 1, 2, 4, 2);
                setBox(mask, 1, 6, 1, 1, 10, 2);
                setBox(mask, 2, 6, 1, 2, 10, 2);
            }
            default -> {
                setBox(mask, 1, 1, 1, 2, 5, 2);
                setBox(mask, 1, 6, 1, 1, 10, 2);
                setBox(mask, 2, 6, 1, 2, 10, 2);
            }
        }
        return mask;
    }

    /**
     * Bounds are inclusive and only cells on the box's own faces are set, leaving its interior
     * clear.
     */
    private void setHollowBox(BitSet mask, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (x == minX || x == maxX || y == minY || y == maxY || z == minZ || z == maxZ) {
                        mask.set(index(x, y, z));
                    }
                }
            }
        }
    }

    /**
     * Corners are inclusive and must lie inside the grid, since index does no range check.
     */
    private void setBox(BitSet mask, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    mask.set(index(x, y, z));
                }
            }
        }
    }

    private void clearBox(BitSet mask, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    mask.clear(index(x, y, z));
                }
            }
        }
    }

    /**
     * Returns how far value lies outside [min, max], or 0 when it lies within.
     */
    private static double distanceToAxis(double value, double min, double max) {
        if (value < min) {
            return min - value;
        }
        if (value > max) {
            return value - max;
        }
        return 0.0D;
    }

    /**
     * Math.nextDown keeps the result strictly below size, so truncating it gives at most size - 1;
     * size 8 yields 7.999..., which truncates to 7.
     */
    private static double clampToVoxelRange(double value, int size) {
        return Math.max(0.0D, Math.min(value, Math.nextDown(size)));
    }

    /**
     * Voxels outside the mask keep 0, which skeletonColor reports as BONE_COLOR.
     */
    private int[] createSkeletonColors(BitSet mask, int color) {
        int[] colors = new int[voxelCount()];
        return fillSkeletonColors(mask, color, colors);
    }

    /**
     * Mask bits past the end of the array are skipped.
     */
    private static int[] fillSkeletonColors(BitSet mask, int color, int[] colors) {
        for (int index = mask.nextSetBit(0); index >= 0; index = mask.nextSetBit(index + 1)) {
            if (index >= 0 && index < colors.length) {
                colors[index] = color;
            }
        }
        return colors;
    }

    /**
     * Copies at most voxelCount entries from the source, leaves missing ones 0, and then gives
     * each masked voxel that is still 0 the default color.
     */
    private int[] normalizeSkeletonColors(int[] sourceColors, BitSet mask, int defaultColor) {
        int[] normalized = new int[voxelCount()];
        if (sourceColors != null) {
            System.arraycopy(sourceColors, 0, normalized, 0, Math.min(sourceColors.length, normalized.length));
        }
        for (int index = mask.nextSetBit(0); index >= 0; index = mask.nextSetBit(index + 1)) {
            if (normalized[index] == 0) {
                normalized[index] = defaultColor;
            }
        }
        return normalized;
    }
}
