// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    /** Fired after the explosion found what it affects and before it damages them; the lists may be changed. */
    public static class Detonate extends ExplosionEvent {
        private final List<Entity> entityList;
        private final List<BlockPos> blockList;

        /** The lists are the explosion's own (mutable): the entities it hurts, the block positions its rays reach. */
        public Detonate(Level level, Explosion explosion, List<Entity> entityList, List<BlockPos> blockList) {
            super(level, explosion);
            this.entityList = entityList;
            this.blockList = blockList;
        }

        public List<BlockPos> getAffectedBlocks() {
            return blockList;
        }

        public List<Entity> getAffectedEntities() {
            return entityList;
        }
    }
}
