/*
 * Keeps per-entity damage history in two static maps keyed by UUID: the last damage record and,
 * for each body part, a queue of recent hit positions. Each recordDamage overload ends in the
 * seven-argument form, which replaces the last-damage record and, when a resolved voxel hit is
 * given, appends to that part's queue through recordPartHit. Queues are pruned lazily against the
 * game time passed in on each read or write, so old hits go only when that part is touched again.
 * Map entries are removed only through clear and clearPartHistory.
 */
package com.cyrobex.entitydamage.common;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class DamageEventTracker {
    /**
     * A hit is kept while the current time minus its time is at most 6: a hit at tick 100 still
     * counts at tick 106 and is dropped at tick 107.
     */
    private static final long BURST_WINDOW_TICKS = 6L;
    private static final Map<UUID, RecentDamage> LAST_DAMAGE = new HashMap<>();
    private static final Map<UUID, EnumMap<VoxelBodyPart, ArrayDeque<PartImpact>>> PART_IMPACTS = new HashMap<>();

    private DamageEventTracker() {
    }

    /**
     * The entity overloads take the UUID and game time from the target, and the shorter forms pass
     * false for directExplosiveProjectile.
     */
    public static void recordDamage(LivingEntity target, DamageSource source, float amount, float healthBefore, @Nullable VoxelHitResolver.ResolvedHit hit) {
        recordDamage(target.getUUID(), target.level().getGameTime(), source, amount, healthBefore, hit, false);
    }

    public static void recordDamage(UUID targetId, long gameTime, DamageSource source, float amount, float healthBefore, @Nullable VoxelHitResolver.ResolvedHit hit) {
        recordDamage(targetId, gameTime, source, amount, healthBefore, hit, false);
    }

    public static void recordDamage(LivingEntity target, DamageSource source, float amount, float healthBefore, @Nullable VoxelHitResolver.ResolvedHit hit, boolean directExplosiveProjectile) {
        recordDamage(target.getUUID(), target.level().getGameTime(), source, amount, healthBefore, hit, directExplosiveProjectile);
    }

    /**
     * The resolved hit position wins over the source position. The record stores UUIDs and the
     * direct entity's registry key instead of entity references, and each call overwrites the
     * target's previous record.
     */
    public static void recordDamage(UUID targetId, long gameTime, DamageSource source, float amount, float healthBefore, @Nullable VoxelHitResolver.ResolvedHit hit, boolean directExplosiveProjectile) {
        Entity direct = source.getDirectEntity();
        Entity causing = source.getEntity();
        Vec3 sourcePos = hit != null ? hit.worldHitPos() : source.getSourcePosition();
        ResourceLocation directType = direct != null ? BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType()) : null;
        boolean explosive = source.is(DamageTypeTags.IS_EXPLOSION);

        LAST_DAMAGE.put(targetId, new RecentDamage(
            amount,
            healthBefore,
            gameTime,
            explosive,
            directExplosiveProjectile,
            sourcePos,
            direct != null ? direct.getUUID() : null,
            causing != null ? causing.getUUID() : null,
            directType,
            hit != null ? hit.part() : null
        ));

        if (hit != null) {
            recordPartHit(targetId, hit.part(), hit.worldHitPos(), gameTime);
        }
    }

    /**
     * Pruning before the add keeps stale hits out of the count. The returned size includes the new
     * hit: hits at 100 and 104, then one at 108, leave 104 and 108 and return 2.
     */
    public static int recordPartHit(UUID targetId, VoxelBodyPart part, Vec3 hitPos, long gameTime) {
        EnumMap<VoxelBodyPart, ArrayDeque<PartImpact>> byPart = PART_IMPACTS.computeIfAbsent(targetId, ignored -> new EnumMap<>(VoxelBodyPart.class));
        ArrayDeque<PartImpact> impacts = byPart.computeIfAbsent(part, ignored -> new ArrayDeque<>());
        pruneImpacts(impacts, gameTime);
        impacts.addLast(new PartImpact(gameTime, hitPos));
        pruneImpacts(impacts, gameTime);
        return impacts.size();
    }

    /**
     * Returns 0 for an unknown target or part; otherwise it prunes the stored queue in place and
     * counts what is left.
     */
    public static int recentPartHits(UUID targetId, VoxelBodyPart part, long gameTime) {
        EnumMap<VoxelBodyPart, ArrayDeque<PartImpact>> byPart = PART_IMPACTS.get(targetId);
        if (byPart == null) {
            return 0;
        }
        ArrayDeque<PartImpact> impacts = byPart.get(part);
        if (impacts == null) {
            return 0;
        }
        pruneImpacts(impacts, gameTime);
        return impacts.size();
    }

    /**
     * Newest surviving hit position for the part, or null when nothing is left inside the window.
     */
    @Nullable
    public static Vec3 latestPartImpact(UUID targetId, VoxelBodyPart part, long gameTime) {
        EnumMap<VoxelBodyPart, ArrayDeque<PartImpact>> byPart = PART_IMPACTS.get(targetId);
        if (byPart == null) {
            return null;
        }
        ArrayDeque<PartImpact> impacts = byPart.get(part);
        if (impacts == null) {
            return null;
        }
        pruneImpacts(impacts, gameTime);
        PartImpact latest = impacts.peekLast();
        return latest != null ? latest.position() : null;
    }

    /**
     * Prunes each part's queue as a side effect, drops parts with no recent hits and sorts the
     * rest by squared distance from position to each part's newest hit, nearest first. An unknown
     * target gives an empty list.
     */
    public static List<VoxelBodyPart> partsByClosestRecentImpact(UUID targetId, Vec3 position, long gameTime) {
        EnumMap<VoxelBodyPart, ArrayDeque<PartImpact>> byPart = PART_IMPACTS.get(targetId);
        if (byPart == null) {
            return List.of();
        }

        return byPart.entrySet().stream()
            .peek(entry -> pruneImpacts(entry.getValue(), gameTime))
            .filter(entry -> !entry.getValue().isEmpty())
            .sorted(Comparator.comparingDouble(entry -> entry.getValue().getLast().position().distanceToSqr(position)))
            .map(Map.Entry::getKey)
            .toList();
    }

    @Nullable
    public static RecentDamage lastDamage(UUID entityId) {
        return LAST_DAMAGE.get(entityId);
    }

    /**
     * Drops both the damage record and every part queue for the entity.
     */
    public static void clear(UUID entityId) {
        LAST_DAMAGE.remove(entityId);
        PART_IMPACTS.remove(entityId);
    }

    /**
     * Removes one part's queue, and the entity's whole part map once that leaves it empty.
     */
    public static void clearPartHistory(UUID entityId, VoxelBodyPart part) {
        EnumMap<VoxelBodyPart, ArrayDeque<PartImpact>> byPart = PART_IMPACTS.get(entityId);
        if (byPart == null) {
            return;
        }
        byPart.remove(part);
        if (byPart.isEmpty()) {
            PART_IMPACTS.remove(entityId);
        }
    }

    private static void pruneImpacts(ArrayDeque<PartImpact> impacts, long gameTime) {
        while (!impacts.isEmpty() && gameTime - impacts.peekFirst().gameTime() > BURST_WINDOW_TICKS) {
            impacts.removeFirst();
        }
    }

    /**
     * Snapshot of the latest damage, holding IDs and a type key rather than live entities.
     */
    public record RecentDamage(
        float amount,
        float healthBefore,
        long gameTime,
        boolean explosive,
        boolean directExplosiveProjectile,
        @Nullable Vec3 sourcePos,
        @Nullable UUID directEntityId,
        @Nullable UUID causingEntityId,
        @Nullable ResourceLocation directEntityType,
        @Nullable VoxelBodyPart impactedPart
    ) {

        /**
         * True if the flag was set when recorded; otherwise true when the direct entity's
         * lowercased type path contains any of the same four substrings that DamageImpactProfiles
         * checks.
         */
        public boolean isDirectExplosiveProjectile() {
            if (directExplosiveProjectile) {
                return true;
            }
            if (directEntityType == null) {
                return false;
            }
            String path = directEntityType.getPath().toLowerCase();
            return path.contains("rocket") || path.contains("grenade") || path.contains("rpg") || path.contains("m320");
        }
    }

    /**
     * One hit on a part: the tick it landed and its world position.
     */
    private record PartImpact(long gameTime, Vec3 position) {
    }
}
