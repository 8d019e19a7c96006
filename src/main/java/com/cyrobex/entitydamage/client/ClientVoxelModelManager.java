/*
 * Lazily loads one VoxelSkeletonData per VoxelBodyPart from the client resource manager and caches
 * it. modelFor calls ensureLoaded, which rebuilds the whole cache whenever Minecraft returns a
 * different ResourceManager instance than last time. Each part tries the candidate names from
 * BbModelVoxelLoader in order and keeps the first one that parses into a non-empty mask. A part
 * with no usable candidate gets a model built from its own skeleton mask and colours, so every
 * part has a cache entry after a load.
 */
package com.cyrobex.entitydamage.client;

import com.cyrobex.entitydamage.EntityDamageMod;
import com.cyrobex.entitydamage.common.BbModelVoxelLoader;
import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelSkeletonData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ClientVoxelModelManager {
    /**
     * Keyed by body part. Once ensureLoaded finishes, it holds an entry for every VoxelBodyPart
     * value.
     */
    private static final EnumMap<VoxelBodyPart, VoxelSkeletonData> CACHE = new EnumMap<>(VoxelBodyPart.class);
    /**
     * Compared by reference, so only a new manager instance forces a reload; changed contents
     * behind the same instance do not.
     */
    private static ResourceManager lastResourceManager;

    private ClientVoxelModelManager() {
    }

    public static VoxelSkeletonData modelFor(VoxelBodyPart part) {
        ensureLoaded();
        // getOrDefault evaluates fallback(part) before the lookup, so a fallback model is built on
        // each call even when the part is cached.
        return CACHE.getOrDefault(part, fallback(part));
    }

    private static void ensureLoaded() {
        Minecraft minecraft = Minecraft.m_91087_();
        ResourceManager resourceManager = minecraft.m_91098_();
        if (resourceManager == lastResourceManager && !CACHE.isEmpty()) {
            return;
        }

        // Clearing first means a reload replaces every entry rather than mixing in models from the
        // previous manager.
        CACHE.clear();
        lastResourceManager = resourceManager;
        EntityDamageMod.LOGGER.info("Reloading client voxel models from ResourceManager instance {}.", resourceManager.getClass().getName());

        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelSkeletonData loaded = loadPart(resourceManager, part);
            if (loaded != null) {
                EntityDamageMod.LOGGER.info("Client voxel model loaded for {} with {} voxels.", part.name().toLowerCase(), loaded.mask().cardinality());
                CACHE.put(part, loaded);
            } else {
                VoxelSkeletonData fallback = fallback(part);
                EntityDamageMod.LOGGER.warn("Client voxel model fallback used for {} ({} voxels).", part.name().toLowerCase(), fallback.mask().cardinality());
                CACHE.put(part, fallback);
            }
        }
    }

    private static VoxelSkeletonData loadPart(ResourceManager resourceManager, VoxelBodyPart part) {
        for (String candidate : BbModelVoxelLoader.candidates(part)) {
            // Candidates resolve under the mod namespace, e.g. a candidate "head" becomes
            // entity_damage:player_models/head.
            ResourceLocation location = new ResourceLocation(EntityDamageMod.MODID, "player_models/" + candidate);
            EntityDamageMod.LOGGER.debug("Client lookup for part {} candidate {} at {}.", part.name().toLowerCase(), candidate, location);
            Optional<Resource> resource = resourceManager.m_213713_(location);
            if (resource.isEmpty()) {
                EntityDamageMod.LOGGER.debug("Client resource not found for {} ({}, part {}).", candidate, location, part.name().toLowerCase());
                continue;
            }

            EntityDamageMod.LOGGER.debug("Client resource found for {} ({}, part {}).", candidate, location, part.name().toLowerCase());
            // try-with-resources closes the reader, and the stream beneath it, on both success and
            // exception.
            try (Reader reader = new InputStreamReader(resource.get().m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                VoxelSkeletonData data = BbModelVoxelLoader.parseModel(part, root, candidate);
                // A null result or an empty mask counts as a failure, and the next candidate is
                // tried.
                if (data == null || data.mask().isEmpty()) {
                    EntityDamageMod.LOGGER.warn(
                            "Client parse for {} (part {}) returned {}.",
                            candidate,
                            part.name().toLowerCase(),
                            data == null ? "null data" : "an empty mask"
                    );
                    continue;
                }

                EntityDamageMod.LOGGER.debug("Client parse succeeded for {} (part {}) with {} voxels.", candidate, part.name().toLowerCase(), data.mask().cardinality());
                return data;
            } catch (Exception exception) {
                // The five placeholders take the first five arguments. SLF4J logs the trailing
                // exception with its stack trace.
                EntityDamageMod.LOGGER.error(
                        "Failed to load client player model {} for {}. Resource location: {}. Exception: {}: {}",
                        candidate,
                        part.name().toLowerCase(),
                        location,
                        exception.getClass().getName(),
                        exception.getMessage(),
                        exception
                );
            }
        }

        EntityDamageMod.LOGGER.warn("No client model candidate loaded for {}. ResourceManager fallback will be used.", part.name().toLowerCase());
        // Null tells ensureLoaded to use the skeleton fallback for this part.
        return null;
    }

    private static VoxelSkeletonData fallback(VoxelBodyPart part) {
        BitSet mask = part.skeletonMask();
        // Sized to the part's full voxel count so indices line up with the mask. Voxels not in the
        // mask keep colour 0.
        int[] colors = new int[part.voxelCount()];
        for (int index = mask.nextSetBit(0); index >= 0; index = mask.nextSetBit(index + 1)) {
            colors[index] = part.skeletonColor(index);
        }
        return new VoxelSkeletonData(mask, colors);
    }
}
