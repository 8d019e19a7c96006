// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A flat world (stone below y = 0, air above) holding entities by id. */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD =
            new ResourceKey<>(new ResourceLocation("minecraft", "dimension"), new ResourceLocation("minecraft", "overworld"));
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    public final RandomSource f_46441_;
    /** The same generator as f_46441_ (the mod uses both names). */
    public final RandomSource random;
    private final boolean clientSide;
    protected long gameTime;
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();

    protected Level(boolean clientSide, long seed) {
        this.clientSide = clientSide;
        this.f_46441_ = RandomSource.create(seed);
        this.random = this.f_46441_;
    }

    public boolean m_5776_() {
        return this.clientSide;
    }

    public boolean isClientSide() {
        return m_5776_();
    }

    public long m_46467_() {
        return this.gameTime;
    }

    public long getGameTime() {
        return m_46467_();
    }

    /** The one dimension here. */
    public ResourceKey<Level> m_46472_() {
        // This is always the overworld key. The game's level returns the key of its own dimension.
        return OVERWORLD;
    }

    // ---- blocks ----

    public BlockState m_8055_(BlockPos pos) {
        // Block states come from height alone in this stub: stone at any y below 0 and air
        // elsewhere. The game's level reads them from its loaded chunks.
        return pos.m_123342_() < 0 ? STONE : AIR;
    }

    /** The flat world is loaded everywhere. */
    public boolean m_46805_(BlockPos pos) {
        // This is always true in the stub. The game's level answers false for positions whose
        // chunk is not loaded.
        return true;
    }

    /** Walks the blocks the segment passes through, in order, and returns the first collision-shape hit, or a miss. */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_);
        int y = (int) Math.floor(from.f_82480_);
        int z = (int) Math.floor(from.f_82481_);
        int endX = (int) Math.floor(to.f_82479_);
        int endY = (int) Math.floor(to.f_82480_);
        int endZ = (int) Math.floor(to.f_82481_);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double maxX = boundary(from.f_82479_, x, stepX) * deltaX;
        double maxY = boundary(from.f_82480_, y, stepY) * deltaY;
        double maxZ = boundary(from.f_82481_, z, stepZ) * deltaZ;
        int cells = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 1;
        for (int i = 0; i < cells; i++) {
            BlockHitResult hit = clipBlock(context, x, y, z, from, dx, dy, dz);
            if (hit != null) {
                return hit;
            }
            if (maxX <= maxY && maxX <= maxZ) {
                x += stepX;
                maxX += deltaX;
            } else if (maxY <= maxZ) {
                y += stepY;
                maxY += deltaY;
            } else {
                z += stepZ;
                maxZ += deltaZ;
            }
        }
        return BlockHitResult.m_82426_(to, Direction.m_122366_(-dx, -dy, -dz), BlockPos.m_274446_(to));
    }

    public BlockHitResult clip(ClipContext context) {
        return m_45547_(context);
    }

    private static double boundary(double start, int cell, int step) {
        if (step > 0) {
            return cell + 1 - start;
        }
        if (step < 0) {
            return start - cell;
        }
        return Double.POSITIVE_INFINITY;
    }

    private BlockHitResult clipBlock(ClipContext context, int x, int y, int z, Vec3 from, double dx, double dy, double dz) {
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        // The block's collision shape is tested whatever the context asked for, since ClipContext
        // here keeps neither its block nor its fluid mode. The game picks the shape by the
        // context's block mode and can stop at fluids.
        VoxelShape shape = m_8055_(pos).m_60812_(this, pos);
        if (shape.m_83281_()) {
            return null;
        }
        BlockHitResult best = null;
        double bestT = Double.POSITIVE_INFINITY;
        for (AABB local : shape.m_83299_()) {
            double[] min = {local.f_82288_ + x, local.f_82289_ + y, local.f_82290_ + z};
            double[] max = {local.f_82291_ + x, local.f_82292_ + y, local.f_82293_ + z};
            double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
            double[] dir = {dx, dy, dz};
            double enter = Double.NEGATIVE_INFINITY;
            double exit = Double.POSITIVE_INFINITY;
            int enterAxis = -1;
            boolean missed = false;
            for (int axis = 0; axis < 3 && !missed; axis++) {
                if (dir[axis] == 0.0) {
                    missed = start[axis] < min[axis] || start[axis] > max[axis];
                    continue;
                }
                double t1 = (min[axis] - start[axis]) / dir[axis];
                double t2 = (max[axis] - start[axis]) / dir[axis];
                double near = Math.min(t1, t2);
                double far = Math.max(t1, t2);
                if (near > enter) {
                    enter = near;
                    enterAxis = axis;
                }
                exit = Math.min(exit, far);
            }
            if (missed || enter > exit || exit < 0.0 || enter > 1.0) {
                continue;
            }
            if (enter <= 0.0 || enterAxis < 0) {
                // The segment starts inside the shape.
                if (0.0 < bestT) {
                    bestT = 0.0;
                    best = new BlockHitResult(from, Direction.m_122366_(-dx, -dy, -dz), pos);
                }
                continue;
            }
            if (enter < bestT) {
                bestT = enter;
                Direction face = switch (enterAxis) {
                    case 0 -> dx > 0 ? Direction.WEST : Direction.EAST;
                    case 1 -> dy > 0 ? Direction.DOWN : Direction.UP;
                    default -> dz > 0 ? Direction.NORTH : Direction.SOUTH;
                };
                Vec3 location = new Vec3(from.f_82479_ + dx * enter, from.f_82480_ + dy * enter, from.f_82481_ + dz * enter);
                best = new BlockHitResult(location, face, pos);
            }
        }
        return best;
    }

    // ---- entities ----

    /** Internal: puts the entity in this level's storage under its id. */
    public void addEntityInternal(Entity entity) {
        this.entities.put(entity.m_19879_(), entity);
    }

    /** Internal: takes the entity out of this level's storage. */
    public void removeEntityInternal(Entity entity) {
        this.entities.remove(entity.m_19879_(), entity);
    }

    /** Internal: every entity in the level, in the order they were added. */
    public Iterable<Entity> allEntities() {
        return new ArrayList<>(this.entities.values());
    }

    /** Internal: ticks every entity that is still in the level. */
    public void tickEntities() {
        for (Entity entity : new ArrayList<>(this.entities.values())) {
            if (!entity.m_213877_() && this.entities.get(entity.m_19879_()) == entity) {
                entity.m_8119_();
            }
        }
    }

    public Entity m_6815_(int id) {
        return this.entities.get(id);
    }

    /**
     * The entity is always stored and true is returned. A second entity with the same id replaces
     * the first. The game's level can refuse an entity, for example one already removed, and then
     * returns false.
     */
    public boolean m_7967_(Entity entity) {
        addEntityInternal(entity);
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        return m_7967_(entity);
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : this.entities.values()) {
            if (entity instanceof Player player && !player.m_213877_()) {
                players.add(player);
            }
        }
        return players;
    }

    public Player m_46003_(UUID id) {
        for (Player player : m_6907_()) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public List<Entity> m_45933_(Entity except, AABB box) {
        return m_6249_(except, box, entity -> true);
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : this.entities.values()) {
            if (entity != except && !entity.m_213877_() && entity.m_20191_().m_82381_(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : this.entities.values()) {
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().m_82381_(box)) {
                T typed = type.cast(entity);
                if (predicate.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> true);
    }
}
