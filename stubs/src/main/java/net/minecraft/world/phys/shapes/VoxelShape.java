// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/** A shape made of boxes in block-local coordinates (0..1 for a full cube). */
public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = boxes;
    }

    public boolean m_83281_() {
        return this.boxes.isEmpty();
    }

    public List<AABB> m_83299_() {
        return this.boxes;
    }

}
