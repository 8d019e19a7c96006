/*
 * Holds each player's voxel damage state in two static maps, one per side, plus per-tick
 * bookkeeping about impacts and pending hits. stateFor chooses the side from a check on the
 * player's level, and the lookups create an empty state on first use. The impact and pending-hit
 * maps are pruned whenever a tick-aware method runs, which drops entries more than two ticks older
 * than the given game time. The sync methods send a saved copy of a server state in a
 * SyncPlayerDamagePacket to one player, to the entity's trackers, or to the trackers and the
 * player.
 */
package com.cyrobex.entitydamage.common;

import com.cyrobex.entitydamage.network.EntityDamageNetwork;
import com.cyrobex.entitydamage.network.SyncPlayerDamagePacket;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

public final class VoxelDamageManager {

    /**
     * Keyed by player UUID; computeIfAbsent on a ConcurrentHashMap creates a missing entry
     * atomically, so the lookups never return null.
     */
    private static final Map<UUID, VoxelDamageState> SERVER_STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, VoxelDamageState> CLIENT_STATES = new ConcurrentHashMap<>();
    /**
     * Game tick of the last recorded impact for each source and player pair; it is read only by
     * markImpactProcessed.
     */
    private static final Map<ImpactKey, Long> RECENT_IMPACTS = new ConcurrentHashMap<>();
    private static final Map<ImpactKey, StoredHit> PENDING_HITS = new ConcurrentHashMap<>();
    /**
     * Holds the most recent stored hit per player whatever its source, so one StoredHit can sit in
     * both pending maps; consuming it from one map leaves it in the other until pruning.
     */
    private static final Map<UUID, StoredHit> LATEST_PENDING_HITS = new ConcurrentHashMap<>();

    private VoxelDamageManager() {
    }

    public static VoxelDamageState serverState(UUID playerId) {
        return SERVER_STATES.computeIfAbsent(playerId, ignored -> new VoxelDamageState());
    }

    public static VoxelDamageState clientState(UUID playerId) {
        return CLIENT_STATES.computeIfAbsent(playerId, ignored -> new VoxelDamageState());
    }

    public static void setClientState(UUID playerId, VoxelDamageState state) {
        CLIENT_STATES.put(playerId, state);
    }

    public static void removeClientState(UUID playerId) {
        CLIENT_STATES.remove(playerId);
    }

    public static void clearClientStates() {
        CLIENT_STATES.clear();
    }

    public static VoxelDamageState stateFor(Player player) {
        return player.m_9236_().m_5776_() ? clientState(player.m_20148_()) : serverState(player.m_20148_());
    }

    public static void resetServerState(UUID playerId) {
        // Replaces the entry with a new object rather than clearing it, so code still holding the
        // old instance keeps the old data.
        SERVER_STATES.put(playerId, new VoxelDamageState());
    }

    public static void setServerState(UUID playerId, VoxelDamageState state) {
        SERVER_STATES.put(playerId, state);
    }

    public static void copyServerState(UUID sourceId, UUID targetId) {
        // Deep copy through a save/load round trip, so later edits to the source do not reach the
        // target; a missing source is first created empty.
        SERVER_STATES.put(targetId, VoxelDamageState.load(serverState(sourceId).save()));
    }

    public static void removeServerState(UUID playerId) {
        SERVER_STATES.remove(playerId);
        // Also clears every impact and pending-hit key whose player component matches, using the
        // record's playerId field.
        RECENT_IMPACTS.keySet().removeIf(key -> key.playerId.equals(playerId));
        PENDING_HITS.keySet().removeIf(key -> key.playerId.equals(playerId));
        LATEST_PENDING_HITS.remove(playerId);
    }

    public static boolean markImpactProcessed(UUID playerId, UUID sourceId, long gameTime) {
        // Pruning runs first, so a pair last seen more than two ticks ago counts as new.
        pruneOldImpacts(gameTime);
        ImpactKey key = new ImpactKey(sourceId, playerId);
        Long previous = RECENT_IMPACTS.put(key, gameTime);
        // Returns false only for a repeat within the same tick. Example: a pair marked at tick 100
        // returns true, a second call at tick 100 returns false, and a call at tick 101 returns
        // true again.
        return previous == null || previous != gameTime;
    }

    public static void storePendingHit(UUID playerId, UUID sourceId, VoxelHitResolver.ResolvedHit hit, long gameTime) {
        storePendingHit(playerId, sourceId, hit, gameTime, false);
    }

    public static void storePendingHit(UUID playerId, UUID sourceId, VoxelHitResolver.ResolvedHit hit, long gameTime,
            boolean explosiveProjectile) {
        pruneOldImpacts(gameTime);
        StoredHit storedHit = new StoredHit(hit, gameTime, explosiveProjectile);
        // A second hit from the same source within the window overwrites the first.
        PENDING_HITS.put(new ImpactKey(sourceId, playerId), storedHit);
        LATEST_PENDING_HITS.put(playerId, storedHit);
    }

    public static VoxelHitResolver.ResolvedHit consumePendingHit(UUID playerId, UUID sourceId) {
        // Removes only the per-source entry and does not prune, so the per-player latest entry
        // stays in place.
        StoredHit storedHit = PENDING_HITS.remove(new ImpactKey(sourceId, playerId));
        return storedHit != null ? storedHit.hit : null;
    }

    public static VoxelHitResolver.ResolvedHit consumeLatestPendingHit(UUID playerId, long gameTime) {
        pruneOldImpacts(gameTime);
        StoredHit storedHit = LATEST_PENDING_HITS.remove(playerId);
        return storedHit != null ? storedHit.hit : null;
    }

    public static boolean latestPendingHitWasExplosiveProjectile(UUID playerId, long gameTime) {
        pruneOldImpacts(gameTime);
        // Reads without removing, so a later consumeLatestPendingHit still returns the same hit.
        StoredHit storedHit = LATEST_PENDING_HITS.get(playerId);
        return storedHit != null && storedHit.explosiveProjectile;
    }

    public static void sync(ServerPlayer player) {
        syncTrackingAndSelf(player, player.m_20148_());
    }

    public static void syncTo(ServerPlayer receiver, UUID playerId) {
        // Sends only to receiver, and the state sent belongs to playerId, which may be a different
        // player.
        EntityDamageNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> receiver),
                new SyncPlayerDamagePacket(playerId, serverState(playerId).save())
        );
    }

    public static void syncTracking(Entity trackedEntity, UUID stateId) {
        EntityDamageNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY.with(() -> trackedEntity),
                new SyncPlayerDamagePacket(stateId, serverState(stateId).save())
        );
    }

    public static void syncTrackingAndSelf(ServerPlayer trackedEntity, UUID stateId) {
        EntityDamageNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> trackedEntity),
                new SyncPlayerDamagePacket(stateId, serverState(stateId).save())
        );
    }

    // Drops impacts and pending hits older than two ticks.
    private static void pruneOldImpacts(long currentTick) {
        Iterator<Map.Entry<ImpactKey, Long>> iterator = RECENT_IMPACTS.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<ImpactKey, Long> entry = iterator.next();

            // Example: at tick 103 an entry stamped 100 gives 3 > 2 and is removed, while one
            // stamped 101 stays; an entry lasts for its own tick and the two ticks after it.
            if (currentTick - entry.getValue() > 2L) {
                iterator.remove();
            }
        }

        Iterator<Map.Entry<ImpactKey, StoredHit>> pendingIterator = PENDING_HITS.entrySet().iterator();

        while (pendingIterator.hasNext()) {
            Map.Entry<ImpactKey, StoredHit> entry = pendingIterator.next();

            if (currentTick - entry.getValue().gameTime > 2L) {
                pendingIterator.remove();
            }
        }

        Iterator<Map.Entry<UUID, StoredHit>> latestIterator = LATEST_PENDING_HITS.entrySet().iterator();
        while (latestIterator.hasNext()) {
            Map.Entry<UUID, StoredHit> entry = latestIterator.next();
            if (currentTick - entry.getValue().gameTime > 2L) {
                latestIterator.remove();
            }
        }
    }

    /**
     * The component order is source then player, so every caller passes sourceId first; the
     * record's equals and hashCode compare both UUIDs.
     */
    private record ImpactKey(UUID sourceId, UUID playerId) {
    }

    private record StoredHit(VoxelHitResolver.ResolvedHit hit, long gameTime, boolean explosiveProjectile) {
    }
}
