/*
 * Exercises death ragdolls, explosion pushes and ragdoll limb damage through the running game from
 * GameTest, driving it mostly with text commands passed to run and checking both the server's
 * entities and the client's copies. Four tests need the PhysX natives and are skipped through
 * assumeTrue when physxLoads says they cannot load. One test checks that a failed load fails every
 * use alike, and the last poses a ragdoll by hand so it runs without PhysX. The helpers all, only
 * and parts gather entities of a class from a level, demand exactly one, or collect limbs' body
 * parts into an EnumSet for comparison with whole sets.
 */
package com.cyrobex.entitydamage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.cyrobex.entitydamage.client.render.VoxelPlayerRenderer;
import com.cyrobex.entitydamage.common.DamageEventTracker;
import com.cyrobex.entitydamage.common.ModEntities;
import com.cyrobex.entitydamage.common.RagdollHitResolver;
import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelDamageManager;
import com.cyrobex.entitydamage.common.VoxelHitResolver;
import com.cyrobex.entitydamage.common.VoxelPoseSnapshot;
import com.cyrobex.entitydamage.common.entity.DetachedBodyPartEntity;
import com.cyrobex.entitydamage.common.entity.PlayerRagdollEntity;
import com.cyrobex.entitydamage.common.physx.EntityDamagePhysX;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J6 death ragdolls, J7 explosion impulses, J8 ragdoll and limb damage. Only the last test runs without PhysX. */
class RagdollTest extends GameTest {
    /** Where the natives can't load, each use fails the same way rather than handing out what was never made. */
    @Test
    void physxIsMadeWholeOrFailsOnEveryUse() {
        // Two uses in a row: if the first fails, the second must throw again rather than return
        // something the failed load left behind.
        for (int use = 0; use < 2; use++) {
            try {
                assertNotNull(EntityDamagePhysX.material());
            } catch (IllegalStateException | LinkageError notLoaded) {
                // Failing is allowed only where physxLoads reports the natives can't load; the
                // caught error's text becomes the assertion message.
                assertFalse(physxLoads(), notLoaded.toString());
            }
        }
    }

    @Test
    void killedPlayerLeavesARagdollThatFallsAndRestsOnTheGroundPosedAlikeOnTheClient() {
        assumeTrue(physxLoads());
        // Faller joins at y 2, so the first bounds check (lowest edge above 1.5) shows the ragdoll
        // spawned where the player stood, not on the ground.
        run("join Faller 0.5 2 0.5");
        run("join Watcher 4.5 0 0.5");
        run("kill Faller");
        PlayerRagdollEntity ragdoll = only(game.level(), PlayerRagdollEntity.class);
        assertTrue(RagdollHitResolver.worldBounds(ragdoll).f_82289_ > 1.5, "starts where the player stood");

        // After 100 ticks the lowest voxel must be within 0.15 of y 0, the top below 1.5 and the
        // motion's length under 0.02.
        run("tick 100");
        AABB bounds = RagdollHitResolver.worldBounds(ragdoll);
        assertEquals(0.0, bounds.f_82289_, 0.15, "lowest voxel on the ground: " + bounds);
        assertTrue(bounds.f_82292_ < 1.5, "no longer standing: " + bounds);
        assertTrue(ragdoll.m_20184_().m_82553_() < 0.02, "at rest: " + ragdoll.m_20184_());
        // The client's copy of the ragdoll must match the server's position within 1e-9 and every
        // part's matrix exactly.
        PlayerRagdollEntity copy = (PlayerRagdollEntity) game.client.f_91073_.m_6815_(ragdoll.m_19879_());
        assertEquals(0.0, copy.m_20182_().m_82554_(ragdoll.m_20182_()), 1.0E-9);
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            assertArrayEquals(ragdoll.poseSnapshot().part(part).matrixCopy(), copy.poseSnapshot().part(part).matrixCopy());
        }
    }

    @Test
    void heavyExplosiveDeathBlowsEveryPartOffAndModelsCleanRemovesThem() {
        assumeTrue(physxLoads());
        run("join Blasted");
        // 30 explosion damage kills Blasted in one hit and leaves no ragdoll at all, only one
        // detached entity for each body part.
        assertEquals("Blasted hurt, health 0.0", run("hurt Blasted 30 explosion"));
        assertTrue(all(game.level(), PlayerRagdollEntity.class).isEmpty(), "the whole body came apart");
        assertEquals(EnumSet.allOf(VoxelBodyPart.class), parts(all(game.level(), DetachedBodyPartEntity.class)));

        // After forty ticks the client must hold the same set of parts, and every server limb must
        // still lie above y -0.2, not fallen through the ground.
        run("tick 40");
        assertTrue(all(game.client.f_91073_, PlayerRagdollEntity.class).isEmpty());
        List<DetachedBodyPartEntity> copies = all(game.client.f_91073_, DetachedBodyPartEntity.class);
        assertEquals(EnumSet.allOf(VoxelBodyPart.class), parts(copies));
        for (DetachedBodyPartEntity limb : all(game.level(), DetachedBodyPartEntity.class)) {
            assertTrue(RagdollHitResolver.worldBounds(limb).f_82289_ > -0.2, "above the ground: " + limb);
        }

        // models_clean removes the limbs on the server; one tick later the client's copies must be
        // gone too.
        run("/entity_damage models_clean");
        run("tick 1");
        assertTrue(all(game.level(), DetachedBodyPartEntity.class).isEmpty());
        assertTrue(all(game.client.f_91073_, DetachedBodyPartEntity.class).isEmpty());
    }

    @Test
    void explosionBesideARagdollPushesItAway() {
        assumeTrue(physxLoads());
        run("join Pushed");
        // Sixty ticks let the ragdoll settle before its centre is measured.
        run("kill Pushed");
        run("tick 60");
        PlayerRagdollEntity ragdoll = only(game.level(), PlayerRagdollEntity.class);
        Vec3 before = RagdollHitResolver.worldBounds(ragdoll).m_82399_();
        // Locale.ROOT keeps a dot as decimal mark; the blast sits 1.5 blocks on the -x side of the
        // centre at y 0.5, so being pushed away means x grows by over 0.5.
        run(String.format(Locale.ROOT, "explode %.3f 0.5 %.3f 2", before.f_82479_ - 1.5, before.f_82481_));
        run("tick 20");
        Vec3 after = RagdollHitResolver.worldBounds(ragdoll).m_82399_();
        assertTrue(after.f_82479_ - before.f_82479_ > 0.5, "pushed away from the blast: " + before + " -> " + after);
    }

    @Test
    void aBurstOfShotsOnARagdollLimbDetachesIt() {
        assumeTrue(physxLoads());
        run("join Corpse");
        run("join Archer 0.5 0 4.5");
        ServerPlayer archer = player("Archer");
        run("kill Corpse");
        run("tick 60");
        PlayerRagdollEntity ragdoll = only(game.level(), PlayerRagdollEntity.class);
        // Six arrows straight down onto a limb that lies uppermost, within the burst window.
        VoxelBodyPart limb = null;
        Vec3 aim = null;
        // Traces straight down from 1.5 above each part's centre to 1.5 below it; the first part
        // whose own trace hits itself rather than another part lies uppermost, head tried first.
        for (VoxelBodyPart part : List.of(VoxelBodyPart.HEAD, VoxelBodyPart.RIGHT_ARM, VoxelBodyPart.LEFT_ARM,
                VoxelBodyPart.RIGHT_LEG, VoxelBodyPart.LEFT_LEG)) {
            Vec3 centre = RagdollHitResolver.worldBounds(ragdoll, part).m_82399_();
            VoxelHitResolver.ResolvedHit hit = RagdollHitResolver.resolve(ragdoll, archer,
                    centre.m_82520_(0.0, 1.5, 0.0), centre.m_82520_(0.0, -1.5, 0.0));
            if (hit != null && hit.part() == part) {
                limb = part;
                aim = centre;
                break;
            }
        }
        assertNotNull(limb, "no limb lies uppermost");
        // Six arrows start 1.5 above the aim point moving 3 blocks a tick downwards, all spawned
        // in one tick so they land within the burst window.
        for (int i = 0; i < 6; i++) {
            Arrow arrow = new Arrow(game.level(), archer);
            arrow.m_146884_(aim.m_82520_(0.0, 1.5, 0.0));
            arrow.m_20256_(new Vec3(0.0, -3.0, 0.0));
            game.level().m_7967_(arrow);
        }
        // Two ticks suffice for the arrows to land; the limb must then be hidden on the ragdoll
        // and exist as a detached entity.
        run("tick 2");
        assertFalse(ragdoll.isPartVisible(limb));
        assertTrue(parts(all(game.level(), DetachedBodyPartEntity.class)).contains(limb));
        PlayerRagdollEntity copy = (PlayerRagdollEntity) game.client.f_91073_.m_6815_(ragdoll.m_19879_());
        assertFalse(copy.isPartVisible(limb), "hidden on the client too");
    }

    /** Runs without PhysX: a ragdoll posed as a standing player, never ticked on the server (that starts PhysX). */
    @Test
    void ragdollHitsResolveOnItsPoseAndPoseAndDamageReachTheClient() {
        ServerPlayer owner = game.join("Posed", new Vec3(0.5, 0.0, 0.5));
        ServerPlayer shooter = game.join("Shooter", new Vec3(2.5, 0.0, 4.5));
        game.tick(1);
        LocalPlayer local = game.client.f_91074_;
        // Captures how the client renders its own standing player; that snapshot becomes the
        // ragdoll's pose, so it stands like a player.
        VoxelPoseSnapshot standing = VoxelPlayerRenderer.captureRenderedPose(local,
                (PlayerRenderer) game.client.m_91290_().m_114382_(local), 1.0F);
        // Made, bound to Posed and added without a server tick, which would start PhysX; it stands
        // at (2.5, 0, 0.5).
        PlayerRagdollEntity ragdoll = ModEntities.PLAYER_RAGDOLL.get().m_20615_(game.level());
        ragdoll.bind(owner);
        ragdoll.applyServerPose(standing, new Vec3(2.5, 0.0, 0.5), Vec3.f_82478_);
        game.level().m_7967_(ragdoll);

        // It faces +z, so its right side is at -x; a trace from the front meets the nearest part.
        assertEquals(VoxelBodyPart.HEAD, frontTrace(ragdoll, shooter, 2.5, 1.7));
        assertEquals(VoxelBodyPart.BODY, frontTrace(ragdoll, shooter, 2.5, 1.2));
        assertEquals(VoxelBodyPart.RIGHT_LEG, frontTrace(ragdoll, shooter, 2.38, 0.4));

        // Placed 1.2 up and moving along -z, the arrow must resolve to the body, which the damage
        // tracker then records as the impacted part.
        Arrow arrow = new Arrow(game.level(), shooter);
        arrow.m_146884_(new Vec3(2.5, 1.2, 2.0));
        arrow.m_20256_(new Vec3(0.0, 0.0, -3.0));
        assertTrue(ragdoll.m_6469_(DamageSource.arrow(arrow, shooter), 6.0F));
        assertTrue(VoxelDamageManager.serverState(ragdoll.m_20148_()).hasDamage());
        assertEquals(VoxelBodyPart.BODY, DamageEventTracker.lastDamage(ragdoll.m_20148_()).impactedPart());

        // A detached head leaves the pose sent to the client; a hidden head is no longer hit.
        VoxelPoseSnapshot.PartData[] headless = standing.partsCopy();
        // Nulling the head's slot, found by its ordinal, gives a pose with no head.
        headless[VoxelBodyPart.HEAD.ordinal()] = null;
        ragdoll.applyServerPose(new VoxelPoseSnapshot(standing.bodyYawDegrees(), headless), ragdoll.m_20182_(), Vec3.f_82478_);
        // Sends the pose to tracking clients; one client tick applies it, after which the copy
        // carries the owner's id, no head, the same body matrix and the damage state.
        ragdoll.syncPoseToTracking();
        game.client.tick();
        PlayerRagdollEntity copy = (PlayerRagdollEntity) game.client.f_91073_.m_6815_(ragdoll.m_19879_());
        assertEquals(owner.m_20148_(), copy.playerId());
        assertNull(copy.poseSnapshot().part(VoxelBodyPart.HEAD));
        assertArrayEquals(standing.part(VoxelBodyPart.BODY).matrixCopy(), copy.poseSnapshot().part(VoxelBodyPart.BODY).matrixCopy());
        assertTrue(VoxelDamageManager.clientState(ragdoll.m_20148_()).hasDamage());

        // The whole pose is back, so the missed trace at head height shows hidePart alone keeps
        // the head from being hit, and the top drops below 1.5.
        ragdoll.applyServerPose(standing, ragdoll.m_20182_(), Vec3.f_82478_);
        ragdoll.hidePart(VoxelBodyPart.HEAD);
        assertNull(frontTrace(ragdoll, shooter, 2.5, 1.7));
        assertTrue(RagdollHitResolver.worldBounds(ragdoll).f_82292_ < 1.5);
    }

    /**
     * Traces along z from 3 to -3 at the given x and height, from the front through the ragdoll;
     * null when nothing is hit.
     */
    private static VoxelBodyPart frontTrace(PlayerRagdollEntity ragdoll, Entity shooter, double x, double y) {
        VoxelHitResolver.ResolvedHit hit = RagdollHitResolver.resolve(ragdoll, shooter, new Vec3(x, y, 3.0), new Vec3(x, y, -3.0));
        return hit != null ? hit.part() : null;
    }

    /**
     * Walks every entity the level lists and keeps those of the given class, in the level's order.
     */
    private static <T> List<T> all(Level level, Class<T> type) {
        List<T> found = new ArrayList<>();
        level.allEntities().forEach(entity -> {
            if (type.isInstance(entity)) {
                found.add(type.cast(entity));
            }
        });
        return found;
    }

    /**
     * Fails, listing what it found, unless exactly one entity of the class exists.
     */
    private static <T> T only(Level level, Class<T> type) {
        List<T> found = all(level, type);
        assertEquals(1, found.size(), type.getSimpleName() + "s: " + found);
        return found.get(0);
    }

    /**
     * EnumSet drops duplicates and order, so two limbs of one part pass as one; only which parts
     * appear is compared.
     */
    private static EnumSet<VoxelBodyPart> parts(List<DetachedBodyPartEntity> limbs) {
        return limbs.stream().map(DetachedBodyPartEntity::bodyPart)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(VoxelBodyPart.class)));
    }
}
