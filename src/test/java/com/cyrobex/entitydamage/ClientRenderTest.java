/*
 * Checks how damaged players, ragdolls and the crosshair appear on the client. It covers when the
 * vanilla player draw is cancelled in favour of voxels, the distance limits on poses, voxel
 * drawing and ragdolls, picking against the voxel body, and untextured Blockbench faces. Each test
 * stages players with run commands, then reads a Minecraft.RenderReport from game.render() and
 * looks up one entity's draw by id with draw(). client() finds a server player's client copy by
 * UUID, and pickFrom() aims Quin from a chosen distance before reading the frame's hit result.
 */
package com.cyrobex.entitydamage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.cyrobex.entitydamage.common.BbModelVoxelLoader;
import com.cyrobex.entitydamage.common.ModEntities;
import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelDamageManager;
import com.cyrobex.entitydamage.common.VoxelHitResolver;
import com.cyrobex.entitydamage.common.VoxelPoseSyncManager;
import com.cyrobex.entitydamage.common.VoxelSkeletonData;
import com.cyrobex.entitydamage.common.entity.PlayerRagdollEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ClientRenderTest extends GameTest {
    /**
     * Voxel fill texture; any vertices using it mean flesh or bone was drawn inside a hole.
     */
    private static final ResourceLocation VOXEL = new ResourceLocation("entity_damage:textures/misc/voxel_white.png");

    @Test
    void shotPlayerIsDrawnAsVoxelsAndIntactOneByVanilla() {
        run("join Cole");
        run("join Wren");
        // Cole stands at z 4.5 with yaw 180, facing Wren along -Z, before he shoots.
        run("tp Cole 0.5 0 4.5 180 0");
        run("shoot Cole Wren arrow");
        run("tick 5");
        AbstractClientPlayer wren = client("Wren");
        // Wren's skin texture, kept so skin vertices can be counted across frames.
        ResourceLocation skin = wren.m_108560_();
        Minecraft.RenderReport frame = game.render();
        // The shot player's vanilla draw is cancelled, and both the voxel fill and the skin are
        // drawn in its place.
        assertTrue(draw(frame, wren.m_19879_()).vanillaCancelled());
        assertTrue(frame.verticesWithTexture(VOXEL) > 0, "flesh and bone through the hole");
        assertTrue(frame.verticesWithTexture(skin) > 0, "skin around the hole, in its own batch");
        Minecraft.EntityDraw cole = draw(frame, game.client.f_91074_.m_19879_());
        assertFalse(cole.vanillaCancelled());
        // Cole is undamaged, so vanilla draws him and every vertex with his skin in the frame
        // comes from his own draw.
        assertEquals(cole.vertices(), frame.verticesWithTexture(game.client.f_91074_.m_108560_()));

        // The same player intact, drawn as voxels only under the hitbox debug view: more skin faces.
        run("/entity_damage Wren reset");
        run("tick 1");
        // After the reset and one tick, Wren is back to the vanilla draw.
        assertFalse(draw(game.render(), wren.m_19879_()).vanillaCancelled());
        game.client.m_91290_().setRenderHitBoxes(true);
        // The finally block turns the hitbox view off even when an assertion fails, so later
        // renders do not stay in debug mode.
        try {
            Minecraft.RenderReport intact = game.render();
            assertTrue(draw(intact, wren.m_19879_()).vanillaCancelled());
            assertTrue(intact.verticesWithTexture(skin) > frame.verticesWithTexture(skin));
        } finally {
            game.client.m_91290_().setRenderHitBoxes(false);
        }
    }

    @Test
    void damagedPlayerDrawRulesByDistance() {
        run("join Nell");
        // Otto joins at z 5.5 and takes 4 arrow damage, so his client state has damage.
        run("join Otto 0.5 0 5.5");
        run("hurt Otto 4 arrow");
        run("tick 1");
        UUID otto = player("Otto").m_20148_();
        long time = game.client.f_91073_.m_46467_();
        // According to the message, Nell is the local player; her pose must be kept for the
        // current client game time, and so must Otto's at 5 blocks.
        assertNotNull(VoxelPoseSyncManager.clientPose(player("Nell").m_20148_(), time), "local pose kept each tick");
        assertTrue(draw(game.render(), client("Otto").m_19879_()).vanillaCancelled());
        assertNotNull(VoxelPoseSyncManager.clientPose(otto, time));

        // At z 12.5 Otto is still drawn as voxels, but no pose is kept for him. At z 20.5 he falls
        // back to vanilla, yet his client damage state remains.
        run("tp Otto 0.5 0 12.5");
        run("tick 1");
        assertTrue(draw(game.render(), client("Otto").m_19879_()).vanillaCancelled());
        assertNull(VoxelPoseSyncManager.clientPose(otto, game.client.f_91073_.m_46467_()), "no pose beyond 9 blocks");
        run("tp Otto 0.5 0 20.5");
        run("tick 1");
        assertFalse(draw(game.render(), client("Otto").m_19879_()).vanillaCancelled(), "vanilla beyond 18 blocks");
        assertTrue(VoxelDamageManager.clientState(otto).hasDamage());
    }

    @Test
    void ragdollStopsPastTheConfiguredRenderDistance() {
        run("join Pia");
        run("tick 1");
        game.render();
        // Camera position after one frame; the two ragdolls go 27 and 29 blocks along +X from it,
        // on either side of the configured cutoff.
        Vec3 camera = game.client.f_91063_.m_109153_().m_90583_();
        PlayerRagdollEntity near = ragdoll(camera.m_82520_(27.0D, 0.0D, 0.0D));
        PlayerRagdollEntity far = ragdoll(camera.m_82520_(29.0D, 0.0D, 0.0D));
        try {
            Minecraft.RenderReport frame = game.render();
            // Both ragdolls appear in the frame, but only the near one, drawn by
            // VoxelRagdollRenderer, yields vertices.
            assertEquals("VoxelRagdollRenderer", draw(frame, near.m_19879_()).renderer());
            assertTrue(draw(frame, near.m_19879_()).vertices() > 0);
            assertEquals(0, draw(frame, far.m_19879_()).vertices());
        } finally {
            // This runs even if an assertion fails, so no test ragdolls stay in the client world.
            near.m_146870_();
            far.m_146870_();
        }
    }

    @Test
    void crosshairPicksTheVoxelBodyWithinAttackRange() {
        run("join Quin");
        run("join Rhea");
        // Aim past the vanilla box at the arm: only the voxel body is there.
        HitResult near = pickFrom(2.0D, new Vec3(0.9D, 1.2D, 0.5D));
        AbstractClientPlayer rhea = client("Rhea");
        EntityHitResult onBody = assertInstanceOf(EntityHitResult.class, near);
        assertSame(rhea, onBody.m_82443_());
        // The same pick must also be what the client holds in f_91076_.
        assertSame(rhea, game.client.f_91076_);
        Vec3 at = onBody.m_82450_();
        // The hit point lies outside Rhea's vanilla box but within an arm's voxel bounds.
        assertFalse(rhea.m_20191_().m_82390_(at), "outside the vanilla box");
        assertTrue(onArm(rhea, at));

        // At the chest, where the vanilla box is met first: the point on the voxel body behind the box's face.
        EntityHitResult chest = assertInstanceOf(EntityHitResult.class, pickFrom(2.0D, new Vec3(0.5D, 1.1D, 0.5D)));
        // The point must fall within a 1.0E-3 margin of the BODY part's voxel bounds.
        assertTrue(VoxelHitResolver.worldBounds(rhea, VoxelBodyPart.BODY).m_82400_(1.0E-3D).m_82390_(chest.m_82450_()),
                chest.m_82450_().toString());

        // From 4 blocks (within the 4.5 pick range, past the 3-block attack range): a miss at the body point.
        HitResult far = pickFrom(4.5D, new Vec3(0.9D, 1.2D, 0.5D));
        assertInstanceOf(BlockHitResult.class, far);
        assertEquals(HitResult.Type.MISS, far.m_6662_());
        // Beyond attack range the pick is a miss and no target is held, yet its point still lies
        // on the arm, and the render command reports the miss.
        assertNull(game.client.f_91076_);
        assertTrue(onArm(rhea, far.m_82450_()));
        assertTrue(run("render").contains("crosshair: miss at"));
    }

    @Test
    void deathRagdollIsDrawn() {
        // Skipped unless PhysX loads.
        assumeTrue(physxLoads());
        run("join Sage");
        run("join Tess");
        run("kill Tess");
        run("tick 5");
        assertTrue(game.render().verticesByRenderer().getOrDefault("VoxelRagdollRenderer", 0) > 0);
    }

    @Test
    void blockbenchModelFacesWithoutATextureAreSkipped() throws IOException {
        // A one-pixel PNG, embedded as a base64 data URI, serves as texture 0 for one 8x8x8
        // element. Its north face uses that texture and its south face has a null texture.
        BufferedImage red = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        red.setRGB(0, 0, 0xFFC01010);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        JsonObject root = JsonParser.parseString("{\"textures\": [{\"id\": \"0\", \"source\": \"data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}], \"elements\": [{\"from\": [0, 0, 0],"
                + " \"to\": [8, 8, 8], \"faces\": {\"north\": {\"uv\": [0, 0, 1, 1], \"texture\": 0},"
                + " \"south\": {\"uv\": [0, 0, 1, 1], \"texture\": null}}}]}").getAsJsonObject();
        VoxelSkeletonData model = BbModelVoxelLoader.parseModel(VoxelBodyPart.HEAD, root, "head.bbmodel");
        // The first set voxel's colour must be the pixel's RGB, 0xC01010, without the 0xFF alpha
        // of 0xFFC01010.
        assertEquals(0xC01010, model.colorAt(model.mask().nextSetBit(0), 0));
    }

    /**
     * Places Quin at (0.5, 0, z) and turns him so the view from (0.5, 1.62, z) points at aim. From
     * z 2 toward (0.9, 1.2, 0.5), delta is (0.4, -0.42, -1.5), giving yaw atan2(-0.4, -1.5) ≈
     * -165.1° and pitch -atan2(-0.42, 1.55) ≈ 15.1°.
     */
    private HitResult pickFrom(double z, Vec3 aim) {
        Vec3 delta = aim.m_82546_(new Vec3(0.5D, 1.62D, z));
        double yaw = Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        double pitch = Math.toDegrees(-Math.atan2(delta.f_82480_, Math.sqrt(delta.m_165925_())));
        // Locale.ROOT keeps a dot as the decimal mark whatever the default locale, so the
        // command's numbers parse.
        run(String.format(Locale.ROOT, "tp Quin 0.5 0 %s %s %s", z, yaw, pitch));
        run("tick 1");
        return game.render().hitResult();
    }

    /**
     * True when at lies within 1.0E-3 of either arm's world bounds.
     */
    private static boolean onArm(AbstractClientPlayer player, Vec3 at) {
        return VoxelHitResolver.worldBounds(player, VoxelBodyPart.LEFT_ARM).m_82400_(1.0E-3D).m_82390_(at)
                || VoxelHitResolver.worldBounds(player, VoxelBodyPart.RIGHT_ARM).m_82400_(1.0E-3D).m_82390_(at);
    }

    private PlayerRagdollEntity ragdoll(Vec3 pos) {
        // A client-only ragdoll at pos, given the local player's pose at the current client time,
        // then added to the client world.
        PlayerRagdollEntity ragdoll = ModEntities.PLAYER_RAGDOLL.get().m_20615_(game.client.f_91073_);
        ragdoll.m_146884_(pos);
        ragdoll.applyClientPose(VoxelPoseSyncManager.clientPose(game.client.f_91074_.m_20148_(), game.client.f_91073_.m_46467_()));
        game.client.f_91073_.m_7967_(ragdoll);
        return ragdoll;
    }

    private AbstractClientPlayer client(String name) {
        // Finds the server player's UUID in the client world.
        return (AbstractClientPlayer) game.client.f_91073_.m_46003_(player(name).m_20148_());
    }

    private static Minecraft.EntityDraw draw(Minecraft.RenderReport frame, int entityId) {
        // orElseThrow fails the test if the frame holds no draw for this entity id.
        return frame.entities().stream().filter(d -> d.entityId() == entityId).findFirst().orElseThrow();
    }
}
