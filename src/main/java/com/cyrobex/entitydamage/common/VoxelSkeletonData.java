/*
 * Holds a voxel bit mask and an optional per-voxel color array, copying both on construction and
 * again in the copy accessors, while maskView hands out the internal mask itself.
 */
package com.cyrobex.entitydamage.common;

import java.util.BitSet;

public record VoxelSkeletonData(BitSet mask, int[] colors) {
    public VoxelSkeletonData {
        mask = (BitSet) mask.clone();
        colors = colors == null ? null : colors.clone();
    }

    public BitSet maskCopy() {
        return (BitSet) this.mask.clone();
    }

    public BitSet maskView() {
        return this.mask;
    }

    public int[] colorsCopy() {
        return this.colors == null ? null : this.colors.clone();
    }

    /**
     * A null array, an out-of-range index and a stored color of 0 all yield fallbackColor, so 0
     * works as "no color".
     */
    public int colorAt(int index, int fallbackColor) {
        if (this.colors == null || index < 0 || index >= this.colors.length) {
            return fallbackColor;
        }

        int color = this.colors[index];
        return color != 0 ? color : fallbackColor;
    }
}
