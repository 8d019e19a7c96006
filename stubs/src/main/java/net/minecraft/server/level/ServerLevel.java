// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import standin.ClientConnection;

/** The server's flat overworld: ticks its entities, tracks them for players and sends them to the client. */
public class ServerLevel extends Level {
    private static final double PARTICLE_RANGE = 32.0;
    private static final double PLAYER_TRACKING_RANGE = 128.0;

    private final MinecraftServer server;
    /** Entity id → what its trackers last received. */
    private final Map<Integer, Tracked> tracked = new HashMap<>();

    public ServerLevel(MinecraftServer server, long seed) {
        super(false, seed);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> m_6907_() {
        return (List<ServerPlayer>) (List<?>) super.m_6907_();
    }

    /** getAllEntities: a live view, so an entity removed while iterating it breaks the iteration. */
    public Iterable<Entity> m_8583_() {
        return Collections.unmodifiableCollection(this.entities.values());
    }

    /** Internal: one level tick (LevelTickEvent START, entities, LevelTickEvent END). */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, this));
        tickEntities();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, this));
    }

    /** Internal: the clock moves on by one tick; every second the clients get the time. */
    public void advanceTime() {
        this.gameTime++;
        if (this.gameTime % 20 == 0) {
            long time = this.gameTime;
            for (ServerPlayer player : m_6907_()) {
                ClientConnection.send(player.m_20148_(), () -> ClientPacketListener.clientLevel().setGameTime(time));
            }
        }
    }

    // ---- entities ----

    @Override
    public boolean m_7967_(Entity entity) {
        addEntityInternal(entity);
        if (entity instanceof ServerPlayer) {
            updateTracking();
        } else {
            updateTracking(entity);
        }
        return true;
    }

    @Override
    public void removeEntityInternal(Entity entity) {
        super.removeEntityInternal(entity);
        Tracked state = this.tracked.remove(entity.m_19879_());
        if (state != null) {
            for (UUID receiver : state.trackers) {
                sendRemoval(receiver, entity.m_19879_());
            }
        }
        if (entity instanceof ServerPlayer player) {
            // What the player tracked disappears from its client.
            for (Tracked other : this.tracked.values()) {
                if (other.trackers.remove(player.m_20148_())) {
                    sendRemoval(player.m_20148_(), other.entity.m_19879_());
                }
            }
        }
    }

    /** Internal: the players that receive updates about this entity (not the entity itself). */
    public List<ServerPlayer> playersTracking(Entity entity) {
        List<ServerPlayer> found = new ArrayList<>();
        Tracked state = this.tracked.get(entity.m_19879_());
        if (state != null) {
            for (ServerPlayer player : m_6907_()) {
                if (state.trackers.contains(player.m_20148_())) {
                    found.add(player);
                }
            }
        }
        return found;
    }

    /** Internal: starts and stops tracking by distance for every entity (a player tracks what is in range). */
    public void updateTracking() {
        for (Entity entity : allEntities()) {
            if (!entity.m_213877_()) {
                updateTracking(entity);
            }
        }
    }

    private void updateTracking(Entity entity) {
        Tracked state = this.tracked.computeIfAbsent(entity.m_19879_(), id -> new Tracked(entity));
        for (ServerPlayer player : m_6907_()) {
            if (player == entity) {
                continue;
            }
            UUID id = player.m_20148_();
            boolean inRange = inTrackingRange(player, entity);
            if (inRange && !state.trackers.contains(id)) {
                state.trackers.add(id);
                sendSpawn(player, entity);
                sendAllData(player, entity);
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            } else if (!inRange && state.trackers.remove(id)) {
                sendRemoval(id, entity.m_19879_());
            }
        }
    }

    private static boolean inTrackingRange(ServerPlayer player, Entity entity) {
        // Players get a fixed 128 blocks here, unlike Minecraft, which takes the range from the
        // player's entity type and caps every range by the view distance.
        double range = entity instanceof Player ? PLAYER_TRACKING_RANGE : entity.getType().clientTrackingRange() * 16.0;
        if (range <= 0.0) {
            return false; // a type with range 0 stays on the server
        }
        double dx = Math.abs(player.m_20185_() - entity.m_20185_());
        double dz = Math.abs(player.m_20189_() - entity.m_20189_());
        return dx <= range && dz <= range;
    }

    private void sendSpawn(ServerPlayer receiver, Entity entity) {
        if (entity instanceof ServerPlayer other) {
            int id = other.m_19879_();
            UUID uuid = other.m_20148_();
            String name = other.m_36316_().getName();
            Vec3 pos = other.m_20182_();
            float yRot = other.getYRot();
            float xRot = other.m_146909_();
            ClientConnection.send(receiver.m_20148_(), () -> {
                ClientLevel level = ClientPacketListener.clientLevel();
                ClientPacketListener.addPlayerCopy(level, new RemotePlayer(level, new GameProfile(uuid, name)), id, pos, yRot, xRot);
            });
            return;
        }
        Packet<ClientGamePacketListener> packet = entity.m_5654_();
        ClientConnection.send(receiver.m_20148_(), () -> packet.handle(ClientPacketListener.current()));
    }

    /** A new tracker gets every synched value that differs from its default. */
    private static void sendAllData(ServerPlayer receiver, Entity entity) {
        List<SynchedEntityData.DataValue<?>> values = entity.getEntityData().getNonDefaultValues();
        if (values.isEmpty()) {
            return;
        }
        int id = entity.m_19879_();
        ClientConnection.send(receiver.m_20148_(), () -> {
            Entity copy = ClientPacketListener.clientLevel().m_6815_(id);
            if (copy != null) {
                copy.getEntityData().assignValues(values);
            }
        });
    }

    private static void sendRemoval(UUID receiver, int id) {
        ClientConnection.send(receiver, () -> {
            Entity copy = ClientPacketListener.clientLevel().m_6815_(id);
            if (copy != null) {
                copy.m_146870_();
            }
        });
    }

    /** Internal: sends changed synched data and moved positions to the entity's trackers (and a player to itself). */
    public void syncEntities() {
        for (Entity entity : allEntities()) {
            Tracked state = this.tracked.get(entity.m_19879_());
            if (state == null || entity.m_213877_()) {
                continue;
            }
            List<UUID> receivers = new ArrayList<>(state.trackers);
            if (entity instanceof ServerPlayer self) {
                receivers.add(self.m_20148_());
            }
            int id = entity.m_19879_();
            List<SynchedEntityData.DataValue<?>> dirty = entity.getEntityData().packDirty();
            if (!dirty.isEmpty()) {
                for (UUID receiver : receivers) {
                    ClientConnection.send(receiver, () -> {
                        Entity copy = ClientPacketListener.clientLevel().m_6815_(id);
                        if (copy != null) {
                            copy.getEntityData().assignValues(dirty);
                        }
                    });
                }
            }
            Motion motion = Motion.of(entity);
            // Any exact change is sent on the same tick here, unlike Minecraft, which sends moves
            // only at the entity type's update interval and skips changes below small thresholds.
            if (!motion.equals(state.lastMotion)) {
                state.lastMotion = motion;
                for (UUID receiver : receivers) {
                    ClientConnection.send(receiver, () -> {
                        Entity copy = ClientPacketListener.clientLevel().m_6815_(id);
                        if (copy != null) {
                            motion.applyTo(copy);
                        }
                    });
                }
            }
        }
    }

    // ---- particles ----

    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer player : m_6907_()) {
            if (player.m_20182_().m_82557_(new Vec3(x, y, z)) > PARTICLE_RANGE * PARTICLE_RANGE) {
                continue;
            }
            sent++;
            ClientConnection.send(player.m_20148_(), () -> spawnClientParticles(options, x, y, z, count, dx, dy, dz, speed));
        }
        return sent;
    }

    /** Client side of sendParticles: count 0 is one particle moving (dx, dy, dz) * speed, else a gaussian spread. */
    private static void spawnClientParticles(ParticleOptions options, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        ClientLevel level = ClientPacketListener.clientLevel();
        Minecraft minecraft = Minecraft.m_91087_();
        if (count == 0) {
            minecraft.particleEngine().createParticle(options, x, y, z, dx * speed, dy * speed, dz * speed);
            return;
        }
        for (int i = 0; i < count; i++) {
            double px = x + level.f_46441_.nextGaussian() * dx;
            double py = y + level.f_46441_.nextGaussian() * dy;
            double pz = z + level.f_46441_.nextGaussian() * dz;
            double vx = level.f_46441_.nextGaussian() * speed;
            double vy = level.f_46441_.nextGaussian() * speed;
            double vz = level.f_46441_.nextGaussian() * speed;
            minecraft.particleEngine().createParticle(options, px, py, pz, vx, vy, vz);
        }
    }

    // ---- explosions ----

    /**
     * Internal: an explosion of the given power. Entities and block positions within twice the power are affected; the
     * Detonate event may change those lists; then each entity is hurt (less with distance) and pushed away from the
     * centre.
     */
    public void explode(double x, double y, double z, float power) {
        Vec3 center = new Vec3(x, y, z);
        Explosion explosion = new Explosion(center);
        double reach = power * 2.0;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        List<Entity> affected = new ArrayList<>();
        for (Entity entity : m_45933_(null, box)) {
            if (entity.m_20182_().m_82554_(center) <= reach) {
                affected.add(entity);
            }
        }
        List<BlockPos> blocks = reachedBlocks(center, reach);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, affected, blocks));
        for (Entity entity : new ArrayList<>(affected)) {
            if (entity.m_213877_()) {
                continue;
            }
            double distance = entity.m_20182_().m_82554_(center);
            // Blocks never shield an entity here, unlike Minecraft, which multiplies this by the
            // share of the entity's box seen from the centre, so a wall between them lowers both
            // damage and push there.
            double impact = 1.0 - distance / reach;
            if (impact <= 0.0) {
                continue;
            }
            float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            entity.m_6469_(DamageSource.explosion(center), damage);
            Vec3 away = entity.m_20182_().m_82546_(center);
            Vec3 direction = away.m_82556_() > 1.0E-8 ? away.m_82541_() : new Vec3(0.0, 1.0, 0.0);
            entity.m_20256_(entity.m_20184_().m_82549_(direction.m_82490_(impact)));
        }
    }

    /**
     * The block positions that the blast's rays reach, air included: each whose centre is within the reach and is
     * seen from the centre, no other block's collision shape in between. Nothing is destroyed.
     */
    private List<BlockPos> reachedBlocks(Vec3 center, double reach) {
        List<BlockPos> reached = new ArrayList<>();
        BlockPos origin = BlockPos.m_274446_(center);
        int r = (int) Math.ceil(reach);
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    BlockPos pos = new BlockPos(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
                    Vec3 target = Vec3.atCenterOf(pos);
                    if (target.m_82554_(center) > reach) {
                        continue;
                    }
                    BlockHitResult ray =
                            m_45547_(new ClipContext(center, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
                    if (ray.m_6662_() == HitResult.Type.MISS || ray.m_82425_().equals(pos)) {
                        reached.add(pos);
                    }
                }
            }
        }
        return reached;
    }

    // ---- tracking state ----

    private static final class Tracked {
        final Entity entity;
        final Set<UUID> trackers = new LinkedHashSet<>();
        Motion lastMotion;

        Tracked(Entity entity) {
            this.entity = entity;
            this.lastMotion = Motion.of(entity);
        }
    }

    /** Position, rotations and velocity as the client copy gets them. */
    private record Motion(Vec3 pos, float yRot, float xRot, float bodyRot, float headRot, Vec3 velocity) {
        static Motion of(Entity entity) {
            float body = entity instanceof LivingEntity living ? living.f_20883_ : 0.0F;
            float head = entity instanceof LivingEntity living ? living.f_20885_ : 0.0F;
            return new Motion(entity.m_20182_(), entity.getYRot(), entity.m_146909_(), body, head, entity.m_20184_());
        }

        void applyTo(Entity copy) {
            copy.m_146884_(this.pos);
            copy.setYRot(this.yRot);
            copy.setXRot(this.xRot);
            copy.m_20256_(this.velocity);
            if (copy instanceof LivingEntity living) {
                living.f_20883_ = this.bodyRot;
                living.f_20885_ = this.headRot;
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Motion m && samePos(this.pos, m.pos) && samePos(this.velocity, m.velocity)
                    && this.yRot == m.yRot && this.xRot == m.xRot && this.bodyRot == m.bodyRot && this.headRot == m.headRot;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        private static boolean samePos(Vec3 a, Vec3 b) {
            return a.f_82479_ == b.f_82479_ && a.f_82480_ == b.f_82480_ && a.f_82481_ == b.f_82481_;
        }
    }
}
