/*
 * Tests server-side voxel damage and its copy on clients. It covers arrow hits removing BODY
 * voxels, bleeding drips followed by voxel recovery, delivery of states on tracking and login,
 * removal on logout, and reset on respawn. damaged() compares each part's shell and flesh masks
 * with fresh masks to name the parts that changed. assertClientHolds() requires the saved server
 * and client states to match exactly.
 */
package com.cyrobex.entitydamage;

import static com.cyrobex.entitydamage.common.VoxelBodyPart.BODY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelDamageManager;
import com.cyrobex.entitydamage.common.VoxelDamageState;

import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.particle.Particle;

import org.junit.jupiter.api.Test;

import standin.Game;

/** J2 voxel damage on hurt, J3 bleeding and recovery, J4 sync to clients. */
class DamageTest extends GameTest {
    /**
     * A part counts as damaged if either its shell or its flesh mask differs from a fresh one; an
     * untouched state yields an empty set.
     */
    static Set<VoxelBodyPart> damaged(VoxelDamageState state) {
        Set<VoxelBodyPart> parts = EnumSet.noneOf(VoxelBodyPart.class);
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if (!part.createFreshShellMask().equals(state.shell(part)) || !part.createFreshFleshMask().equals(state.flesh(part))) {
                parts.add(part);
            }
        }
        return parts;
    }

    static Set<VoxelBodyPart> damaged(UUID id) {
        return damaged(VoxelDamageManager.serverState(id));
    }

    private void assertClientHolds(UUID id) {
        // Compares the saved tags, so any difference between the server and client states fails
        // the test.
        assertEquals(VoxelDamageManager.serverState(id).save(), VoxelDamageManager.clientState(id).save());
    }

    @Test
    void arrowAtTheChestRemovesBodyVoxelsOnServerAndClient() {
        run("join Alex");
        run("join Steve");
        run("tp Steve 0.5 0 4.5 180 0");
        run("shoot Steve Alex arrow");
        run("tick 5");
        UUID alex = player("Alex").m_20148_();
        assertEquals(EnumSet.of(BODY), damaged(alex));
        assertClientHolds(alex);
    }

    @Test
    void projectileHitBleedsThenVoxelsRecoverAtFullHealth() {
        run("join Bea");
        run("join Cal");
        run("tp Cal 0.5 0 4.5 180 0");
        run("shoot Cal Bea arrow");
        run("tick 2");
        UUID bea = player("Bea").m_20148_();
        assertTrue(Game.bleeding(player("Bea")));
        // An identity-based set counts particles as distinct objects; it is seeded with those
        // already present so only new ones are counted.
        Set<Particle> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.addAll(game.client.particleEngine().particles());
        // At least 20 new particles in 100 ticks; 20 more ticks end the bleed, and the next 60
        // ticks must bring none.
        assertTrue(newParticles(seen, 100) >= 20, "drips while bleeding");
        newParticles(seen, 20);
        assertFalse(Game.bleeding(player("Bea")));
        assertEquals(0, newParticles(seen, 60), "no drips after the bleed ends");

        // Health is back at 20 after 6 x 80 ticks; voxels stay until it has been full for 400 ticks.
        run("tick 600");
        assertEquals(20.0F, player("Bea").m_21223_());
        assertEquals(EnumSet.of(BODY), damaged(bea));
        // Ticks so far: 2 + 100 + 20 + 60 + 600 = 782, short of the 480 + 400 = 880 needed. 300
        // more reach 1082, past it.
        run("tick 300");
        assertFalse(VoxelDamageManager.serverState(bea).hasDamage());
        assertClientHolds(bea);
    }

    /** Ticks one by one and counts the particles that appear on the client. */
    private int newParticles(Set<Particle> seen, int ticks) {
        int count = 0;
        for (int i = 0; i < ticks; i++) {
            game.tick(1);
            for (Particle particle : game.client.particleEngine().particles()) {
                // seen.add returns false for particles already counted, so each one is counted
                // once across calls.
                if (seen.add(particle)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    void clientGetsDamageOnTrackingAndLoginAndLogoutRemovesIt() {
        run("join Dan");
        // Eve is hurt at x 300, far from Dan; according to the message, his client is not tracking
        // her yet.
        run("join Eve 300 0 0");
        run("hurt Eve 4 explosion");
        run("tick 1");
        UUID eve = player("Eve").m_20148_();
        assertFalse(damaged(eve).isEmpty());
        assertFalse(VoxelDamageManager.clientState(eve).hasDamage(), "not tracked yet");
        run("tp Eve 0.5 0 4.5");
        run("tick 1");
        assertClientHolds(eve);

        run("tp Eve 300 0 0");
        // Dan leaves while Eve is far away; his client must drop its states, and on rejoining it
        // must receive hers even though she is still untracked.
        run("leave Dan");
        run("tick 1");
        assertFalse(VoxelDamageManager.clientState(eve).hasDamage(), "the client let go of its states");
        run("join Dan");
        run("tick 1");
        assertTrue(VoxelDamageManager.clientState(eve).hasDamage(), "sent on login, though not tracked");
        assertClientHolds(eve);

        run("leave Eve");
        // Leaving also clears the departing player's server state.
        assertFalse(VoxelDamageManager.serverState(eve).hasDamage());
    }

    @Test
    void respawnAfterDeathResetsTheState() {
        // Skipped unless PhysX loads.
        assumeTrue(physxLoads());
        run("join Fay");
        run("join Gus");
        run("tp Gus 0.5 0 4.5 180 0");
        run("shoot Gus Fay arrow");
        run("tick 2");
        UUID fay = player("Fay").m_20148_();
        assertTrue(VoxelDamageManager.serverState(fay).hasDamage());
        run("kill Fay");
        run("respawn Fay");
        run("tick 2");
        assertFalse(VoxelDamageManager.serverState(fay).hasDamage());
        assertFalse(Game.bleeding(player("Fay")));
        assertClientHolds(fay);
    }
}
