package com.cyrobex.entitydamage;

import static com.cyrobex.entitydamage.DamageTest.damaged;
import static com.cyrobex.entitydamage.common.VoxelBodyPart.BODY;
import static com.cyrobex.entitydamage.common.VoxelBodyPart.HEAD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelDamageManager;
import com.cyrobex.entitydamage.common.VoxelDamageState;
import com.cyrobex.entitydamage.common.entity.PlayerRagdollEntity;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.util.EntityUtil;
import com.vicmatskiv.pointblank.util.HitScan;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.Game;

/** J10 (TACZ bullets) and J11 (Point Blank hit-scan) against the voxel body. */
class GunTest extends GameTest {
    /** Asserts the parts hit on the server, the same state on the client, and the health left. */
    private void assertHit(String name, Set<VoxelBodyPart> parts, float health) {
        ServerPlayer player = player(name);
        UUID id = player.m_20148_();
        VoxelDamageState server = VoxelDamageManager.serverState(id);
        assertEquals(parts, damaged(server), name);
        // Comparing saved tags means every damaged voxel must reach the client, not only the set
        // of parts.
        assertEquals(server.save(), VoxelDamageManager.clientState(id).save(), name + " on the client");
        // Players join with 20 health, so 15 is one 5-point hit and 10 a doubled head shot.
        assertEquals(health, player.m_21223_(), name);
    }

    @Test
    void taczBulletFromAboveTakesHeadVoxels() {
        run("join TzAlex 0.5 0 0.5");
        run("join TzSteve 0.5 3 0.5");
        UUID alex = player("TzAlex").m_20148_();
        // The third word of the shoot reply names the bullet that game.target looks up.
        Projectile bullet = (Projectile) game.target(run("shoot TzSteve TzAlex tacz").split(" ")[2]);
        // The mixin's answer for the bullet's path: the top of the voxel head (y 2.0, the box's is 1.8), a head
        // shot, stored as this bullet's pending hit on her.
        Vec3 from = bullet.m_20182_();
        // One tick of travel: from the bullet's position to that position plus its velocity.
        EntityKineticBullet.EntityResult result = EntityUtil.findEntityOnPath(bullet, from, from.m_82549_(bullet.m_20184_()));
        assertTrue(result.isHeadshot());
        assertEquals(2.0D, result.getHitPos().f_82480_, 1.0E-6D);
        // This trial hit is consumed here, so the hit found after the ticks must come from the
        // bullet's own flight.
        assertEquals(HEAD, VoxelDamageManager.consumePendingHit(alex, bullet.m_20148_()).part());
        run("tick 2");
        assertHit("TzAlex", EnumSet.of(HEAD), 10.0F); // head shot: 5 x 2
        assertTrue(Game.bleeding(player("TzAlex")));
        assertNull(VoxelDamageManager.consumePendingHit(alex, bullet.m_20148_())); // the hurt took the one stored in flight
    }

    @Test
    void taczBulletsPassBesideTheVoxelBodyAndHeadShotsAreVoxelHeads() {
        // Level with the head, 0.275 to the side: inside the vanilla box (0.3), beside the head (0.25).
        run("join TbAlex 0.5 0 0.5");
        run("join TbSteve 0.775 0 4.5");
        run("join TbBob 0.775 0.72 -3.5");
        run("shoot TbSteve TbBob tacz");
        run("tick 2");
        assertHit("TbAlex", Set.of(), 20.0F);
        // Alex keeps all 20 health and no voxels, while Bob, behind her, takes the 5.
        assertHit("TbBob", EnumSet.of(BODY), 15.0F);
        // A piercing bullet (findEntitiesOnPath) passes her too.
        EntityKineticBullet.fire(player("TbSteve"), player("TbBob").m_20191_().m_82399_(), 10.0F, 5.0F, 2);
        run("tick 2");
        assertHit("TbAlex", Set.of(), 20.0F);
        // The second bullet takes Bob from 15 to 10 and still leaves Alex whole.
        assertHit("TbBob", EnumSet.of(BODY), 10.0F);

        // Through the chest at y 1.42: the vanilla box's top quarter, but the voxel body, so no head shot.
        run("tp TbSteve 0.5 -0.2 4.5");
        run("tp TbBob 0.5 0.52 -3.5");
        run("shoot TbSteve TbBob tacz");
        run("tick 2");
        assertHit("TbAlex", EnumSet.of(BODY), 15.0F);
    }

    @Test
    void pointBlankHeadShotFromAbove() {
        run("join PhAlex 0.5 0 0.5");
        run("join PhSteve 0.5 3 0.5");
        assertTrue(run("shoot PhSteve PhAlex pointblank").contains("entity PhAlex"));
        run("tick 1");
        assertHit("PhAlex", EnumSet.of(HEAD), 10.0F); // head shot: 5 x 2
    }

    @Test
    void pointBlankBodyShotsAndBlocks() {
        // Through the chest at y 1.42 (above Point Blank's own head line, eyes - 0.25): no head shot.
        run("join PbAlex 0.5 0 0.5");
        run("join PbSteve 0.5 -0.2 4.5");
        run("join PbBob 0.5 0.52 -3.5");
        // The ray is aimed at Bob but meets Alex first, since she stands between them.
        assertTrue(run("shoot PbSteve PbBob pointblank").contains("entity PbAlex"));
        run("tick 1");
        assertHit("PbAlex", EnumSet.of(BODY), 15.0F);

        // Sunk into the ground: the ray meets the ground before her voxel body.
        run("tp PbAlex 0.5 -1.2 0.5");
        run("tp PbSteve 0.5 0 8.5");
        assertTrue(run("shoot PbSteve PbAlex pointblank").contains("block at"));
        run("tick 1");
        assertHit("PbAlex", EnumSet.of(BODY), 15.0F);
        // A gun whose rounds pass through stone: each ground block is passed once, then her body is hit.
        ServerPlayer steve = player("PbSteve");
        Vec3 eyes = steve.m_146892_();
        List<BlockPos> passed = new ArrayList<>();
        HitResult through = HitScan.getNearestObjectInCrosshair(steve, eyes,
                player("PbAlex").m_20191_().m_82399_().m_82546_(eyes).m_82541_(), 20.0D, block -> false,
                block -> passed.size() < 20, passed);
        assertEquals(player("PbAlex"), assertInstanceOf(EntityHitResult.class, through).m_82443_());
        // A block passed twice makes the set smaller than the list, and the message prints the
        // list.
        assertEquals(Set.copyOf(passed).size(), passed.size(), passed.toString());
    }

    @Test
    void pointBlankHitScanOnARagdoll() {
        // The ragdoll needs the PhysX natives, so without them this test is skipped, not failed.
        assumeTrue(physxLoads());
        run("join PrAlex 0.5 0 0.5");
        run("join PrSteve 0.5 0 4.5");
        run("kill PrAlex");
        run("tick 1");
        Entity ragdoll = null;
        // Any ragdoll found will do. If none is found, ragdoll stays null, which assertInstanceOf
        // rejects.
        for (Entity entity : game.level().m_8583_()) {
            if (entity instanceof PlayerRagdollEntity) {
                ragdoll = entity;
            }
        }
        assertInstanceOf(PlayerRagdollEntity.class, ragdoll);
        CompoundTag before = VoxelDamageManager.serverState(ragdoll.m_20148_()).save();
        // The ragdoll is shot by entity number, and the reply names its entity type.
        assertTrue(run("shoot PrSteve " + ragdoll.m_19879_() + " pointblank").contains("entity_damage:player_ragdoll"));
        // Any change in the saved state shows that the hit-scan marked voxels on the ragdoll.
        assertNotEquals(before, VoxelDamageManager.serverState(ragdoll.m_20148_()).save());
    }
}
