// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** An item frame hanging on a block (the flat world has none; the crosshair pick names the class). */
public class ItemFrame extends Entity {
    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }
}
