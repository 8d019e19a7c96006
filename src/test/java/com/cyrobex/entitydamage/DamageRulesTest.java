package com.cyrobex.entitydamage;

import static com.cyrobex.entitydamage.DamageTest.damaged;
import static com.cyrobex.entitydamage.common.VoxelBodyPart.BODY;
import static com.cyrobex.entitydamage.common.VoxelBodyPart.HEAD;
import static com.cyrobex.entitydamage.common.VoxelBodyPart.LEFT_ARM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrobex.entitydamage.common.DamageEventTracker;
import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelDamageManager;
import com.cyrobex.entitydamage.common.VoxelHitResolver;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The rules voxel damage rests on: which part a source hits, the explosion profile, one impact per tick. */
class DamageRulesTest extends GameTest {
    private ServerPlayer target;
    private ServerPlayer attacker;

    /** Target at (0.5, 0, 0.5) facing +Z; the attacker 2 blocks in front, facing it, looking at its head. */
    private void face(String targetName, String attackerName) {
        run("join " + targetName);
        run("join " + attackerName);
        run("tp " + attackerName + " 0.38 0 2.5 180 0");
        target = player(targetName);
        attacker = player(attackerName);
    }

    /** An arrow of the attacker's at x, y, z flying this way. */
    private Arrow arrow(double x, double y, double z, Vec3 motion) {
        Arrow arrow = new Arrow(game.level(), attacker);
        arrow.m_146884_(new Vec3(x, y, z));
        arrow.m_20256_(motion);
        return arrow;
    }

    /** An arrow that flies along -Z at this height, just in front of the target. */
    private Arrow arrowAt(double x, double y) {
        // Starts at z 1.2 and moves 1.5 per tick along -Z, so it meets the target's front within
        // one tick.
        return arrow(x, y, 1.2, new Vec3(0, 0, -1.5));
    }

    /** Hurts the target, then returns the parts that lost voxels since the last reset, and resets. */
    private Set<VoxelBodyPart> hit(DamageSource source, float amount) {
        target.m_6469_(source, amount);
        UUID id = target.m_20148_();
        Set<VoxelBodyPart> parts = damaged(id);
        // The reset makes each hit() report only its own damage.
        VoxelDamageManager.resetServerState(id);
        return parts;
    }

    @Test
    void fallbackResolvesThePartBySource() {
        face("Hal", "Ian");
        // The arrow starts level with the head and dips into the chest; the attacker looks at the head.
        Arrow dipping = arrow(0.5, 1.7, 2.0, new Vec3(0, -0.6, -1.5));
        // The arrow starts at head height but drops 0.6 per tick into the chest. BODY while the
        // attacker looks at the head shows the projectile's own path decides.
        assertEquals(EnumSet.of(BODY), hit(DamageSource.arrow(dipping, attacker), 3), "projectile: its own path");
        assertEquals(EnumSet.of(HEAD), hit(DamageSource.playerAttack(attacker), 3), "melee: the attacker's look");
        Vec3 besideLeftArm = new Vec3(0.95, 1.2, 0.9);
        // No entity, only a position, so the part is the one nearest that point.
        assertEquals(EnumSet.of(LEFT_ARM), hit(DamageSource.ofType("generic", null, null, besideLeftArm), 3), "source position");

        float health = target.m_21223_();
        assertEquals(Set.of(), hit(DamageSource.generic(), 3), "no entity, no position");
        // The health still drops and a damage record is kept, but with no part.
        assertEquals(health - 3, target.m_21223_());
        assertNull(DamageEventTracker.lastDamage(target.m_20148_()).impactedPart());

        // A hit stored beforehand (by the gun mixins) wins over the fallback.
        Arrow arrow = arrowAt(0.4, 0.5);
        // The stored hit is keyed by target and arrow with the current time. The arrow itself
        // flies 0.5 high, far below the head, so HEAD can only come from the stored hit.
        VoxelDamageManager.storePendingHit(target.m_20148_(), arrow.m_20148_(),
                VoxelHitResolver.resolve(target, HEAD, new Vec3(0.5, 1.75, 0.75)), game.level().m_46467_());
        assertEquals(EnumSet.of(HEAD), hit(DamageSource.arrow(arrow, attacker), 3));
    }

    @Test
    void explosionCarvesACraterAndDoesNotBleed() {
        face("Jan", "Kim");
        Vec3 chest = new Vec3(0.5, 1.1, 1.0);
        target.m_6469_(DamageSource.ofType("generic", null, null, chest), 6);
        int plain = removedShell();
        VoxelDamageManager.resetServerState(target.m_20148_());
        // An explosion whose direct entity is a projectile: explosive profile, and no bleeding.
        Arrow arrow = arrowAt(0.5, 1.1);
        target.m_6469_(DamageSource.ofType("explosion", arrow, attacker, chest), 6);
        // Same point and amount as the plain hit, but the explosive profile removes at least 3
        // more shell voxels.
        assertTrue(removedShell() > plain + 2, removedShell() + " vs " + plain);
        assertFalse(Game.bleeding(target));
    }

    private int removedShell() {
        int removed = 0;
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            // Voxels removed equal the fresh shell count minus what remains, summed over every
            // part.
            removed += part.createFreshShellMask().cardinality()
                    - VoxelDamageManager.serverState(target.m_20148_()).shell(part).cardinality();
        }
        return removed;
    }

    @Test
    void oneImpactPerDirectEntityPerTick() {
        face("Lea", "Max");
        Arrow first = arrowAt(0.5, 1.7);
        assertEquals(EnumSet.of(HEAD), hit(DamageSource.arrow(first, attacker), 3));
        // Moved onto the arm, but the same arrow in the same tick adds no impact.
        first.m_146884_(new Vec3(0.9, 1.2, 1.2));
        assertEquals(Set.of(), hit(DamageSource.arrow(first, attacker), 3), "same arrow, same tick");
        // A different arrow in the same tick still counts.
        assertEquals(EnumSet.of(LEFT_ARM), hit(DamageSource.arrow(arrowAt(0.9, 1.2), attacker), 3), "another arrow");
        game.tick(1);
        // A tick later the same arrow counts again.
        assertEquals(EnumSet.of(LEFT_ARM), hit(DamageSource.arrow(first, attacker), 3), "same arrow, next tick");
    }

    @Test
    void hurtOfAmountZeroChangesNothing() {
        face("Ned", "Oli");
        // The console refuses a zero amount outright.
        assertEquals("Ned not hurt", run("hurt Ned 0 arrow"));
        // A hurt whose amount the handlers before this mod's left at 0.
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(target, DamageSource.arrow(arrowAt(0.5, 1.1), attacker), 0));
        assertFalse(VoxelDamageManager.serverState(target.m_20148_()).hasDamage());
        assertFalse(Game.bleeding(target));
        assertNull(DamageEventTracker.lastDamage(target.m_20148_()));
    }
}
