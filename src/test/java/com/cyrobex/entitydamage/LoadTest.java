/*
 * Checks, inside the game that GameTest runs, that loading the mod leaves its registrations, event
 * subscribers and client config in place. The first test compares each registry lookup with the
 * mod's own holders, then looks for a renderer, a command root and a stored pose, showing both
 * event buses reached their subscribers. The second test points config loading at a temporary
 * folder, edits the written file and loads again to read the changed values back.
 */
package com.cyrobex.entitydamage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrobex.entitydamage.client.EntityDamageClientConfig;
import com.cyrobex.entitydamage.client.render.VoxelRagdollRenderer;
import com.cyrobex.entitydamage.common.ModEntities;
import com.cyrobex.entitydamage.common.ModParticles;
import com.cyrobex.entitydamage.common.VoxelPoseSyncManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadTest extends GameTest {
    @Test
    void loadsRegistriesSubscribersAndConfig() throws Exception {
        // Each lookup by namespaced id must return the very object the mod's holder gives, so a
        // misspelt registry name or a missing registration fails here.
        assertEquals(ModEntities.PLAYER_RAGDOLL.get(),
                ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("entity_damage", "player_ragdoll")));
        assertEquals(ModEntities.DETACHED_BODY_PART.get(),
                ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("entity_damage", "detached_body_part")));
        assertEquals(ModEntities.BLOOD_DECAL.get(),
                ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("entity_damage", "blood_decal")));
        assertEquals(ModEntities.PLAYER_LIMB_HITBOX.get(),
                ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("entity_damage", "player_limb_hitbox")));
        assertEquals(ModParticles.BLOOD_DROP.get(),
                ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("entity_damage", "blood_drop")));

        // Mod-bus subscriber (renderers), Forge-bus subscribers (commands, player ticks).
        assertInstanceOf(VoxelRagdollRenderer.class,
                game.client.m_91290_().m_114382_(ModEntities.PLAYER_RAGDOLL.get().m_20615_(game.level())));
        // The entity_damage root node exists only if the command-registering subscriber ran.
        assertNotNull(game.server.getCommandDispatcher().getRoot().getChild("entity_damage"));
        ServerPlayer alex = game.join("Alex", new net.minecraft.world.phys.Vec3(0.5, 0, 0.5));
        // One tick must be enough for a server pose to be stored under Alex's id for the time the
        // level then reports.
        game.tick(1);
        assertNotNull(VoxelPoseSyncManager.serverPose(alex.m_20148_(), game.level().m_46467_()));

        // A relative path, resolved against the working directory; the file must already hold the
        // default distance.
        Path config = Path.of("config", "entity_damage-client.toml");
        assertTrue(Files.isRegularFile(config));
        assertTrue(Files.readString(config).contains("maxRenderDistanceBlocks = 28.0"));
    }

    @Test
    void nextStartReadsAChangedConfigValue(@TempDir Path dir) throws Exception {
        try {
            ModLoadingContext.get().loadConfigs(dir);
            Path file = dir.resolve("entity_damage-client.toml");
            // A fresh folder gets a file written with defaults: 28 blocks gives a squared distance
            // of 784.
            assertEquals(28.0 * 28.0, EntityDamageClientConfig.maxRenderDistanceSqr());
            Files.writeString(file, Files.readString(file)
                    .replace("maxRenderDistanceBlocks = 28.0", "maxRenderDistanceBlocks = 10.0")
                    .replace("useMaxRenderDistance = true", "useMaxRenderDistance = false"));
            // Loading again re-reads the edited file, so 10 blocks gives 10 × 10 = 100 and the
            // flag reads false.
            ModLoadingContext.get().loadConfigs(dir);
            assertEquals(100.0, EntityDamageClientConfig.maxRenderDistanceSqr());
            assertFalse(EntityDamageClientConfig.useMaxRenderDistance());
        } finally {
            // Points the config back at the normal folder even when an assertion failed, so later
            // tests read its values again.
            ModLoadingContext.get().loadConfigs(Path.of("config"));
        }
    }
}
