/*
 * Exercises blood effects end to end: arrow hits that spawn falling drop particles and ground
 * decals, direct calls to BloodEffects.trySpawnDecal for placement and merging, and decal
 * lifetime, support and camera-distance rendering. Tests drive the world with run commands and
 * game.tick. They then read server decals through decals(), client particles through drops(), and
 * frames through game.render().
 */
package com.cyrobex.entitydamage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrobex.entitydamage.client.particle.BloodDropParticle;
import com.cyrobex.entitydamage.common.BloodEffects;
import com.cyrobex.entitydamage.common.DamageEventTracker;
import com.cyrobex.entitydamage.common.ModEntities;
import com.cyrobex.entitydamage.common.entity.BloodDecalEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class BloodTest extends GameTest {
    /**
     * Texture whose vertex count each frame is checked against; every decal drawn adds one quad, 4
     * vertices.
     */
    private static final ResourceLocation DECAL_TEXTURE = new ResourceLocation("entity_damage", "textures/entity/blood_decal.png");
    /**
     * Box wide enough to hold every position these tests use, so decals() finds all decals in the
     * level.
     */
    private static final AABB WORLD = new AABB(-1000, -10, -1000, 1000, 100, 1000);

    /**
     * Server-side decals inside WORLD, in the level's order, so callers only count them or take
     * the first.
     */
    private List<BloodDecalEntity> decals() {
        return game.level().getEntitiesOfClass(BloodDecalEntity.class, WORLD);
    }

    /**
     * Stream.toList returns a snapshot, so later checks on the list still see drops after the
     * engine has let them go.
     */
    private List<Particle> drops() {
        return game.client.particleEngine().particles().stream().filter(p -> p instanceof BloodDropParticle).toList();
    }

    @Test
    void arrowHitDropsBloodThatFallsAndLeavesADecal() {
        // Each hit tries a decal only by chance (BloodEffects' rule): shoot up to three arrows at each target in turn.
        String[] targets = {"Alex", "Bob", "Cid", "Dan", "Eve"};
        // Alex joins at the default spot; Steve, the shooter, joins at (0.5, 0, 4.5).
        run("join Alex");
        run("join Steve 0.5 0 4.5");
        BloodDecalEntity decal = null;
        // Up to 15 shots, three per target: shot / 3 picks the target, so shots 0-2 go at Alex,
        // 3-5 at Bob and 12-14 at Eve. The loop stops as soon as any decal exists.
        for (int shot = 0; decal == null && shot < 15; shot++) {
            String target = targets[shot / 3];
            // On the first shot at each new target, that target joins at x = shot + 0.5 and Steve
            // moves to the same x. Shot 3, for example, puts Bob at x 3.5, still 4 blocks from
            // Steve along z.
            if (shot > 0 && shot % 3 == 0) {
                run("join " + target + " " + (shot + 0.5) + " 0 0.5");
                run("tp Steve " + (shot + 0.5) + " 0 4.5");
            }
            run("shoot Steve " + target + " arrow");
            run("tick 3");
            decal = decals().isEmpty() ? null : decals().get(0);
            if (decal != null) {
                // The decal must lie within 0.6 blocks horizontally of the source position
                // recorded for the target's last damage.
                Vec3 hit = DamageEventTracker.lastDamage(player(target).m_20148_()).sourcePos();
                assertTrue(Math.hypot(decal.m_20185_() - hit.f_82479_, decal.m_20189_() - hit.f_82481_) < 0.6, "decal below the hit");
            }
        }
        assertNotNull(decal, "no arrow hit left a decal");
        // A ground decal sits at y 0.01, just above the floor, facing up.
        assertEquals(0.01, decal.m_20186_(), 1e-6);
        assertEquals(Direction.UP, decal.face());

        // The client world's entity with the same id must match the server decal in position and
        // in every appearance field.
        BloodDecalEntity copy = (BloodDecalEntity) Minecraft.m_91087_().f_91073_.m_6815_(decal.m_19879_());
        assertNotNull(copy, "decal reached the client");
        assertEquals(decal.m_20182_(), copy.m_20182_());
        assertEquals(List.of(decal.sizeX(), decal.sizeZ(), decal.rotationDegrees(), decal.shade(), decal.alpha()),
                List.of(copy.sizeX(), copy.sizeZ(), copy.rotationDegrees(), copy.shade(), copy.alpha()));

        List<Particle> drops = drops();
        assertFalse(drops.isEmpty());
        assertEquals(new ResourceLocation("entity_damage", "textures/particle/blood_drop.png"),
                ((TextureSheetParticle) drops.get(0)).sprite().name());
        // One frame must show at least one blood_drop particle per listed drop, a decal drawn by
        // BloodDecalRenderer, and 4 textured vertices per server decal.
        Minecraft.RenderReport frame = game.render();
        assertTrue(frame.particlesByType().get("entity_damage:blood_drop") >= drops.size());
        assertTrue(frame.entitiesByRenderer().get("BloodDecalRenderer") >= 1);
        assertEquals(4 * decals().size(), frame.verticesWithTexture(DECAL_TEXTURE));

        // The drops' mean height must fall by more than 0.3 in 10 ticks, and at least one drop
        // must rest exactly at y 0.
        double startY = drops.stream().mapToDouble(Particle::y).average().orElseThrow();
        game.tick(10);
        assertTrue(drops.stream().mapToDouble(Particle::y).average().orElseThrow() < startY - 0.3, "drops fall");
        assertTrue(drops.stream().anyMatch(p -> p.y() == 0.0), "drops land on the ground");
        // After 20 more ticks, every drop in the snapshot is dead and gone from the engine.
        game.tick(20);
        assertTrue(drops.stream().noneMatch(Particle::isAlive));
        assertTrue(game.client.particleEngine().particles().stream().noneMatch(drops::contains));
    }

    @Test
    void decalNeedsGroundWithinReachAndMergesIntoNearbyDecals() {
        run("join Alex");
        Vec3 sideways = new Vec3(0.0, 0.0, 1.0);
        BloodEffects.trySpawnDecal(game.level(), new Vec3(0.5, 1.5, 0.5), sideways, 0.2F, 200);
        // From y 1.5 the floor is out of reach, so no decal is placed.
        assertEquals(0, decals().size(), "no ground along the clip or 0.9 below");

        // A sideways impact falls back to the ground below.
        BloodEffects.trySpawnDecal(game.level(), new Vec3(0.5, 0.5, 0.5), sideways, 0.2F, 200);
        assertEquals(1, decals().size());
        // From y 0.5 the floor is within reach, so the decal lands at y 0.01 under the impact's x
        // and z.
        assertEquals(new Vec3(0.5, 0.01, 0.5), decals().get(0).m_20182_());
        // Blood on (almost) the same spot merges with the decal there.
        BloodEffects.trySpawnDecal(game.level(), new Vec3(0.58, 0.3, 0.5), sideways, 0.2F, 200);
        assertEquals(1, decals().size());
        // A cluster takes four decals; the fifth nearby is left out, one further away is placed.
        for (double[] xz : new double[][] {{0.7, 0.5}, {0.5, 0.7}, {0.7, 0.7}, {0.6, 0.6}, {1.5, 0.5}}) {
            BloodEffects.trySpawnDecal(game.level(), new Vec3(xz[0], 0.3, xz[1]), sideways, 0.2F, 200);
        }
        // The first decal plus (0.7, 0.5), (0.5, 0.7) and (0.7, 0.7) make the cluster of four.
        // (0.6, 0.6) is refused and (1.5, 0.5) becomes the fifth.
        assertEquals(5, decals().size());
        assertTrue(decals().stream().noneMatch(d -> d.m_20185_() == 0.6));
    }

    @Test
    void decalExpiresAtItsLifetimeFallsWithoutSupportAndIsDrawnOnlyNearTheCamera() {
        run("join Alex");
        // onGround has a lifetime of 3 ticks, inAir hangs at y 2 with nothing under it, and far
        // sits 19 blocks further along z.
        BloodDecalEntity onGround = place(new Vec3(0.5, 0.01, 1.5), 3);
        BloodDecalEntity inAir = place(new Vec3(0.5, 2.0, 1.5), 200);
        BloodDecalEntity far = place(new Vec3(0.5, 0.01, 20.5), 200);
        game.tick(1);
        assertTrue(inAir.m_213877_());
        game.tick(1);
        assertFalse(onGround.m_213877_());
        Minecraft.RenderReport frame = game.render();
        // Both remaining decals reach BloodDecalRenderer, but only one quad is textured: onGround
        // is drawn and far, away from the camera, is not.
        assertEquals(2, frame.entitiesByRenderer().get("BloodDecalRenderer"));
        assertEquals(4, frame.verticesWithTexture(DECAL_TEXTURE));
        game.tick(1);
        assertTrue(onGround.m_213877_());
        // far has a lifetime of 200, so it outlasts onGround.
        assertFalse(far.m_213877_());
    }

    /**
     * Builds an upward-facing decal, binds the given lifetime, places it at pos and adds it to the
     * server level.
     */
    private BloodDecalEntity place(Vec3 pos, int lifetime) {
        BloodDecalEntity decal = ModEntities.BLOOD_DECAL.get().m_20615_(game.level());
        decal.bind(Direction.UP, 0.2F, lifetime);
        decal.setPos(pos);
        game.level().addFreshEntity(decal);
        return decal;
    }
}
