/*
 * Draws a live player, a ragdoll or a single severed limb as a grid of voxels for each body part.
 * The voxels come from the VoxelDamageState: bit masks for intact shell, flesh and skeleton, and a
 * byte array of blood shades. A live player is posed by preparing the player model and applying a
 * root transform; ragdolls and limbs instead replay a per-part matrix recorded earlier by
 * captureRenderedPose. Every part then goes through renderCurrentTransformedPart, which draws
 * exposed flesh and bone, skin faces (textured from the skin atlas or tinted with blood), an
 * optional outer layer and an optional hitbox outline. Camera distance picks one of three detail
 * levels, and exposed skin faces are cached per damage state and part until the shell mask
 * changes.
 */
package com.cyrobex.entitydamage.client.render;

import com.cyrobex.entitydamage.client.ClientVoxelModelManager;
import com.cyrobex.entitydamage.client.TaczClientCompat;
import com.cyrobex.entitydamage.common.VoxelBodyPart;
import com.cyrobex.entitydamage.common.VoxelDamageManager;
import com.cyrobex.entitydamage.common.VoxelDamageState;
import com.cyrobex.entitydamage.common.VoxelPoseSnapshot;
import com.cyrobex.entitydamage.common.VoxelSkeletonData;
import com.cyrobex.entitydamage.common.entity.DetachedBodyPartEntity;
import com.cyrobex.entitydamage.common.entity.PlayerRagdollEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class VoxelPlayerRenderer {
    /**
     * White texture for bone, flesh and blood faces, whose colour comes entirely from the vertex
     * colour; solid faces stretch UVs 0 to 1 across it.
     */
    private static final ResourceLocation VOXEL_TEXTURE = new ResourceLocation("entity_damage:textures/misc/voxel_white.png");
    /**
     * Width and height of the skin atlas in texels; SkinBox texel positions are divided by it to
     * get 0..1 UVs, so texel 8 becomes 0.125.
     */
    private static final float SKIN_ATLAS_SIZE = 64.0F;
    /**
     * Distance, in voxel units, that the outer skin layer is pushed out along each face normal;
     * after the division by 16 in putVertex this is 1/64 of a block.
     */
    private static final float OUTER_LAYER_EXPANSION = 0.25F;
    /**
     * Squared camera distance (12 units) at or beyond which detail drops to MEDIUM; it is kept
     * squared so detailFor compares without a square root.
     */
    private static final double MEDIUM_DETAIL_DISTANCE_SQR = 12.0 * 12.0;
    /**
     * Squared distance (24 units) at or beyond which detail drops to LOW; detailFor tests this
     * bound first.
     */
    private static final double LOW_DETAIL_DISTANCE_SQR = 24.0 * 24.0;
    // Bone, blood and hitbox lines are written between the skin faces, and in the shared entity buffer source each
    // fetch ends the batch before it, so these get builders of their own, drawn at the end of each render call.
    private static final MultiBufferSource.BufferSource VOXEL_BUFFERS = MultiBufferSource.m_109900_(Map.of(
            RenderType.m_110458_(VOXEL_TEXTURE), new BufferBuilder(4096),
            RenderType.m_110473_(VOXEL_TEXTURE), new BufferBuilder(4096),
            RenderType.m_110504_(), new BufferBuilder(256)), new BufferBuilder(256));

    private VoxelPlayerRenderer() {
    }

    /**
     * Looks up the client-side damage state by the player's id and hands it to the overload below.
     */
    public static void render(AbstractClientPlayer player, PlayerRenderer renderer, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        render(player, renderer, partialTicks, poseStack, bufferSource, packedLight, VoxelDamageManager.clientState(player.m_20148_()));
    }

    /**
     * Poses the player model, draws the six body parts in a fixed order under one root transform,
     * then draws held items and TaczClientCompat extras. Skin goes to the caller's buffer source,
     * while bone, flesh, blood and hitbox lines go to VOXEL_BUFFERS.
     */
    public static void render(AbstractClientPlayer player, PlayerRenderer renderer, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, VoxelDamageState state) {
        PlayerModel<AbstractClientPlayer> model = renderer.m_7200_();
        ModelAnimation animation = prepareModel(model, player, partialTicks);
        // Detail is chosen once from the player position, so all six parts share the same level.
        RenderDetail detail = detailFor(player.m_20182_());

        // Flesh and bone share this builder; their differing colours travel in each vertex.
        VertexConsumer boneConsumer = VOXEL_BUFFERS.m_6299_(RenderType.m_110458_(VOXEL_TEXTURE));
        VertexConsumer skinConsumer = bufferSource.m_6299_(RenderType.m_110473_(player.m_108560_()));
        VertexConsumer bloodConsumer = VOXEL_BUFFERS.m_6299_(RenderType.m_110473_(VOXEL_TEXTURE));
        // A line builder is fetched only when the renderer setting checked here is on; otherwise
        // it is null, which later turns off hitbox outlines in renderCurrentTransformedPart.
        VertexConsumer lineConsumer = Minecraft.m_91087_().m_91290_().m_114377_()
                ? VOXEL_BUFFERS.m_6299_(RenderType.m_110504_())
                : null;

        // The overlay value here is derived from the player; ragdolls and detached limbs use a
        // fixed constant instead.
        int overlay = LivingEntityRenderer.m_115338_(player, 0.0F);
        poseStack.m_85836_();
        // The root transform must be on the stack before the parts, because each renderPart stacks
        // the model part's own transform on top of it.
        applyRootTransform(player, partialTicks, poseStack, animation.bodyRot, animation.ageInTicks);
        renderPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, model.f_102808_, VoxelBodyPart.HEAD, state.shell(VoxelBodyPart.HEAD), state.flesh(VoxelBodyPart.HEAD), state.skeleton(VoxelBodyPart.HEAD), state.blood(VoxelBodyPart.HEAD), skinLayers(player, VoxelBodyPart.HEAD), detail, state);
        renderPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, model.f_102810_, VoxelBodyPart.BODY, state.shell(VoxelBodyPart.BODY), state.flesh(VoxelBodyPart.BODY), state.skeleton(VoxelBodyPart.BODY), state.blood(VoxelBodyPart.BODY), skinLayers(player, VoxelBodyPart.BODY), detail, state);
        renderPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, model.f_102811_, VoxelBodyPart.RIGHT_ARM, state.shell(VoxelBodyPart.RIGHT_ARM), state.flesh(VoxelBodyPart.RIGHT_ARM), state.skeleton(VoxelBodyPart.RIGHT_ARM), state.blood(VoxelBodyPart.RIGHT_ARM), skinLayers(player, VoxelBodyPart.RIGHT_ARM), detail, state);
        renderPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, model.f_102812_, VoxelBodyPart.LEFT_ARM, state.shell(VoxelBodyPart.LEFT_ARM), state.flesh(VoxelBodyPart.LEFT_ARM), state.skeleton(VoxelBodyPart.LEFT_ARM), state.blood(VoxelBodyPart.LEFT_ARM), skinLayers(player, VoxelBodyPart.LEFT_ARM), detail, state);
        renderPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, model.f_102813_, VoxelBodyPart.RIGHT_LEG, state.shell(VoxelBodyPart.RIGHT_LEG), state.flesh(VoxelBodyPart.RIGHT_LEG), state.skeleton(VoxelBodyPart.RIGHT_LEG), state.blood(VoxelBodyPart.RIGHT_LEG), skinLayers(player, VoxelBodyPart.RIGHT_LEG), detail, state);
        renderPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, model.f_102814_, VoxelBodyPart.LEFT_LEG, state.shell(VoxelBodyPart.LEFT_LEG), state.flesh(VoxelBodyPart.LEFT_LEG), state.skeleton(VoxelBodyPart.LEFT_LEG), state.blood(VoxelBodyPart.LEFT_LEG), skinLayers(player, VoxelBodyPart.LEFT_LEG), detail, state);
        // Placed after the sixth part, so the bone, blood and line vertices of every part go out
        // in one batch before held items are drawn.
        VOXEL_BUFFERS.m_109911_();
        // Held items use the caller's buffer source and sit under the root transform, but outside
        // any per-part transform.
        renderHeldItems(player, model, poseStack, bufferSource, packedLight);
        TaczClientCompat.renderThirdPersonExtras(player, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    /**
     * Draws a ragdoll from its interpolated per-part matrices instead of from a live model, and
     * draws nothing when no pose is available. The skin layout comes from the slim flag and
     * model-part bitmask passed in, since no player object supplies them here, and the damage
     * state is looked up by the ragdoll's own id.
     */
    public static void renderRagdoll(PlayerRagdollEntity ragdoll, float partialTicks, ResourceLocation skinTexture, boolean slim, int modelPartMask, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        VoxelPoseSnapshot snapshot = ragdoll.interpolatedPose(partialTicks);
        if (snapshot == null) {
            return;
        }

        VoxelDamageState state = VoxelDamageManager.clientState(ragdoll.m_20148_());
        RenderDetail detail = detailFor(ragdoll.m_20182_());
        VertexConsumer boneConsumer = VOXEL_BUFFERS.m_6299_(RenderType.m_110458_(VOXEL_TEXTURE));
        VertexConsumer skinConsumer = bufferSource.m_6299_(RenderType.m_110473_(skinTexture));
        VertexConsumer bloodConsumer = VOXEL_BUFFERS.m_6299_(RenderType.m_110473_(VOXEL_TEXTURE));
        VertexConsumer lineConsumer = Minecraft.m_91087_().m_91290_().m_114377_()
                ? VOXEL_BUFFERS.m_6299_(RenderType.m_110504_())
                : null;
        // A fixed overlay constant, unlike the per-player value in render.
        int overlay = OverlayTexture.f_118083_;

        // Each call skips a part the ragdoll reports as not visible, so severed limbs vanish from
        // the body.
        renderVisibleSnapshotPart(ragdoll, poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, slim, modelPartMask, snapshot, state, VoxelBodyPart.HEAD, detail);
        renderVisibleSnapshotPart(ragdoll, poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, slim, modelPartMask, snapshot, state, VoxelBodyPart.BODY, detail);
        renderVisibleSnapshotPart(ragdoll, poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, slim, modelPartMask, snapshot, state, VoxelBodyPart.RIGHT_ARM, detail);
        renderVisibleSnapshotPart(ragdoll, poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, slim, modelPartMask, snapshot, state, VoxelBodyPart.LEFT_ARM, detail);
        renderVisibleSnapshotPart(ragdoll, poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, slim, modelPartMask, snapshot, state, VoxelBodyPart.RIGHT_LEG, detail);
        renderVisibleSnapshotPart(ragdoll, poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, slim, modelPartMask, snapshot, state, VoxelBodyPart.LEFT_LEG, detail);
        VOXEL_BUFFERS.m_109911_();
    }

    /**
     * Draws one detached limb: only the part the entity names is rendered, using the damage state
     * stored under the limb entity's id.
     */
    public static void renderDetachedBodyPart(DetachedBodyPartEntity bodyPart, float partialTicks, ResourceLocation skinTexture, boolean slim, int modelPartMask, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        VoxelPoseSnapshot snapshot = bodyPart.interpolatedPose(partialTicks);
        if (snapshot == null) {
            return;
        }

        VoxelDamageState state = VoxelDamageManager.clientState(bodyPart.m_20148_());
        RenderDetail detail = detailFor(bodyPart.m_20182_());
        VertexConsumer boneConsumer = VOXEL_BUFFERS.m_6299_(RenderType.m_110458_(VOXEL_TEXTURE));
        VertexConsumer skinConsumer = bufferSource.m_6299_(RenderType.m_110473_(skinTexture));
        VertexConsumer bloodConsumer = VOXEL_BUFFERS.m_6299_(RenderType.m_110473_(VOXEL_TEXTURE));
        VertexConsumer lineConsumer = Minecraft.m_91087_().m_91290_().m_114377_()
                ? VOXEL_BUFFERS.m_6299_(RenderType.m_110504_())
                : null;
        int overlay = OverlayTexture.f_118083_;
        VoxelBodyPart part = bodyPart.bodyPart();
        // If the snapshot holds no matrix for this part, renderSnapshotPart returns without
        // drawing.
        renderSnapshotPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, snapshot.part(part), part, state.shell(part), state.flesh(part), state.skeleton(part), state.blood(part), skinLayers(slim, modelPartMask, part), detail, state);
        VOXEL_BUFFERS.m_109911_();
    }

    /**
     * Runs the same model preparation and root transform as render, but on a fresh pose stack,
     * then records each part's final matrix so renderSnapshotPart can later reproduce the pose
     * without the player. The array is sized to every VoxelBodyPart constant and indexed by
     * ordinal; only the six parts listed here are filled.
     */
    public static VoxelPoseSnapshot captureRenderedPose(AbstractClientPlayer player, PlayerRenderer renderer, float partialTicks) {
        PlayerModel<AbstractClientPlayer> model = renderer.m_7200_();
        ModelAnimation animation = prepareModel(model, player, partialTicks);
        PoseStack poseStack = new PoseStack();
        applyRootTransform(player, partialTicks, poseStack, animation.bodyRot, animation.ageInTicks);
        VoxelPoseSnapshot.PartData[] parts = new VoxelPoseSnapshot.PartData[VoxelBodyPart.values().length];
        parts[VoxelBodyPart.HEAD.ordinal()] = capturePart(poseStack, model.f_102808_);
        parts[VoxelBodyPart.BODY.ordinal()] = capturePart(poseStack, model.f_102810_);
        parts[VoxelBodyPart.RIGHT_ARM.ordinal()] = capturePart(poseStack, model.f_102811_);
        parts[VoxelBodyPart.LEFT_ARM.ordinal()] = capturePart(poseStack, model.f_102812_);
        parts[VoxelBodyPart.RIGHT_LEG.ordinal()] = capturePart(poseStack, model.f_102813_);
        parts[VoxelBodyPart.LEFT_LEG.ordinal()] = capturePart(poseStack, model.f_102814_);
        // The interpolated body yaw is stored next to the matrices.
        return new VoxelPoseSnapshot(animation.bodyRot, parts);
    }

    /**
     * Combines the model part's own transform with the root transform already on the stack, draws
     * the part, and leaves the stack as it found it.
     */
    private static void renderPart(PoseStack poseStack, VertexConsumer boneConsumer, VertexConsumer skinConsumer, VertexConsumer bloodConsumer, VertexConsumer lineConsumer, int packedLight, int overlay, ModelPart modelPart, VoxelBodyPart part, BitSet shellMask, BitSet fleshMask, BitSet skeletonMask, byte[] bloodMask, SkinLayers skinLayers, RenderDetail detail, VoxelDamageState damageState) {
        poseStack.m_85836_();
        modelPart.m_104299_(poseStack);
        renderCurrentTransformedPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, part, shellMask, fleshMask, skeletonMask, bloodMask, skinLayers, detail, damageState);
        poseStack.m_85849_();
    }

    /**
     * Replays a captured matrix in place of a model part's transform; the stored matrix is copied
     * into a new Matrix4f before it is applied.
     */
    private static void renderSnapshotPart(PoseStack poseStack, VertexConsumer boneConsumer, VertexConsumer skinConsumer, VertexConsumer bloodConsumer, VertexConsumer lineConsumer, int packedLight, int overlay, VoxelPoseSnapshot.PartData partData, VoxelBodyPart part, BitSet shellMask, BitSet fleshMask, BitSet skeletonMask, byte[] bloodMask, SkinLayers skinLayers, RenderDetail detail, VoxelDamageState damageState) {
        if (partData == null) {
            return;
        }

        poseStack.m_85836_();
        poseStack.m_252931_(new Matrix4f().set(partData.matrixCopy()));
        renderCurrentTransformedPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, part, shellMask, fleshMask, skeletonMask, bloodMask, skinLayers, detail, damageState);
        poseStack.m_85849_();
    }

    private static void renderVisibleSnapshotPart(PlayerRagdollEntity ragdoll, PoseStack poseStack, VertexConsumer boneConsumer, VertexConsumer skinConsumer, VertexConsumer bloodConsumer, VertexConsumer lineConsumer, int packedLight, int overlay, boolean slim, int modelPartMask, VoxelPoseSnapshot snapshot, VoxelDamageState state, VoxelBodyPart part, RenderDetail detail) {
        if (!ragdoll.isPartVisible(part)) {
            return;
        }

        renderSnapshotPart(poseStack, boneConsumer, skinConsumer, bloodConsumer, lineConsumer, packedLight, overlay, snapshot.part(part), part, state.shell(part), state.flesh(part), state.skeleton(part), state.blood(part), skinLayers(slim, modelPartMask, part), detail, state);
    }

    /**
     * Within a part the draw order is flesh, bone, base skin, outer skin, hitbox. At HIGH every
     * step runs and the base skin carries blood shades; MEDIUM drops the blood shades and the
     * outer layer; LOW also drops the hitbox and draws only a subsampled base skin.
     */
    private static void renderCurrentTransformedPart(PoseStack poseStack, VertexConsumer boneConsumer, VertexConsumer skinConsumer, VertexConsumer bloodConsumer, VertexConsumer lineConsumer, int packedLight, int overlay, VoxelBodyPart part, BitSet shellMask, BitSet fleshMask, BitSet skeletonMask, byte[] bloodMask, SkinLayers skinLayers, RenderDetail detail, VoxelDamageState damageState) {
        VoxelSkeletonData skeletonData = ClientVoxelModelManager.modelFor(part);
        // Flesh and bone are only visible through a damaged shell and are skipped at low detail
        if (detail != RenderDetail.LOW && !part.isShellIntact(shellMask)) {
            // Flesh faces are hidden behind any adjacent intact shell or skeleton voxel, and each
            // flesh voxel gets a per-voxel colour variant tinted by nearby blood.
            renderSolidMask(poseStack, boneConsumer, packedLight, overlay, part, fleshMask, (bodyPart, x, y, z, index) -> fleshColor(bodyPart, x, y, z, index, bloodMask), 1.0F, 0.0F, shellMask, skeletonMask);
            // Bone faces are hidden only where flesh is adjacent, so bone shows wherever the flesh
            // around it has been removed; colour starts from the skeleton model's colour at that
            // index.
            renderSolidMask(poseStack, boneConsumer, packedLight, overlay, part, skeletonMask, (bodyPart, x, y, z, index) -> bloodyBoneColor(skeletonData.colorAt(index, VoxelBodyPart.BONE_COLOR), bodyPart, x, y, z, index, bloodMask), 1.0F, 0.0F, fleshMask);
        }

        boolean applyBlood = detail == RenderDetail.HIGH;
        boolean hideBloodVoxels = false;
        // Base skin pass; blood replaces the skin texture here only when applyBlood is true, which
        // happens only at HIGH.
        renderSkinMaskCached(poseStack, skinConsumer, bloodConsumer, packedLight, overlay, damageState, part, shellMask, bloodMask, skinLayers.base(), applyBlood, hideBloodVoxels, 1.0F, 0.0F, detail);
        if (detail == RenderDetail.HIGH && skinLayers.overlay() != null) {
            // Outer layer, pushed out by OUTER_LAYER_EXPANSION. It never takes the blood colour
            // and skips every voxel that has any blood, so the red base face underneath stays
            // visible. It uses the same cache entry as the base pass, because both depend only on
            // the shell mask.
            renderSkinMaskCached(poseStack, skinConsumer, bloodConsumer, packedLight, overlay, damageState, part, shellMask, bloodMask, skinLayers.overlay(), false, true, 1.0F, OUTER_LAYER_EXPANSION, detail);
        }

        // Hitboxes need both a line builder and MEDIUM or HIGH detail.
        if (lineConsumer != null && detail != RenderDetail.LOW) {
            renderPartHitbox(poseStack, lineConsumer, part);
        }
    }

    /**
     * Records the part's final matrix as 16 floats, which JOML writes in column-major order. The
     * stack is restored afterwards so the next part starts again from the root transform.
     */
    private static VoxelPoseSnapshot.PartData capturePart(PoseStack poseStack, ModelPart modelPart) {
        poseStack.m_85836_();
        modelPart.m_104299_(poseStack);
        float[] matrix = new float[16];
        new Matrix4f(poseStack.m_85850_().m_252922_()).get(matrix);
        poseStack.m_85849_();
        return new VoxelPoseSnapshot.PartData(matrix);
    }

    /**
     * Emits every exposed face of each voxel set in mask, coloured by colorResolver and shaded
     * with a fixed brightness per face orientation. A face counts as exposed when the cell across
     * it lies outside the grid or is set in neither mask nor any occluder, so neighbours in the
     * same mask merge into one surface. Example: a flesh voxel whose +x neighbour is intact shell
     * emits no LEFT face.
     */
    private static void renderSolidMask(PoseStack poseStack, VertexConsumer consumer, int packedLight, int overlay, VoxelBodyPart part, BitSet mask, MaskColorResolver colorResolver, float alpha, float expansion, BitSet... occluders) {
        for (int x = 0; x < part.sizeX(); x++) {
            for (int y = 0; y < part.sizeY(); y++) {
                for (int z = 0; z < part.sizeZ(); z++) {
                    int index = part.index(x, y, z);
                    if (!mask.get(index)) {
                        continue;
                    }

                    // The resolver is called once per set voxel, before any of its faces, so all
                    // faces of one voxel share a colour.
                    int color = colorResolver.colorAt(part, x, y, z, index);
                    // Grid indices are offset by the part's render minimum; all coordinates stay
                    // in sixteenths of a block until putVertex divides them.
                    float minX = part.renderMinX() + x;
                    float minY = part.renderMinY() + y;
                    float minZ = part.renderMinZ() + z;
                    float maxX = minX + 1.0F;
                    float maxY = minY + 1.0F;
                    float maxZ = minZ + 1.0F;

                    // TOP lies on the voxel's minimum-Y plane with normal -Y, so it tests the y -
                    // 1 neighbour; each check below pairs a face with the neighbour on its own
                    // side.
                    if (!isOccupied(part, x, y - 1, z, mask, occluders)) {
                        // The same per-orientation brightness factors appear in
                        // renderSkinMaskCached, so skin, flesh and bone facing one way are lit
                        // alike.
                        emitSolidFace(poseStack, consumer, packedLight, overlay, color, alpha, minX, minY, minZ, maxX, maxY, maxZ, Face.TOP, 0.62F, expansion);
                    }
                    if (!isOccupied(part, x, y + 1, z, mask, occluders)) {
                        emitSolidFace(poseStack, consumer, packedLight, overlay, color, alpha, minX, minY, minZ, maxX, maxY, maxZ, Face.BOTTOM, 1.0F, expansion);
                    }
                    if (!isOccupied(part, x - 1, y, z, mask, occluders)) {
                        emitSolidFace(poseStack, consumer, packedLight, overlay, color, alpha, minX, minY, minZ, maxX, maxY, maxZ, Face.RIGHT, 0.78F, expansion);
                    }
                    if (!isOccupied(part, x + 1, y, z, mask, occluders)) {
                        emitSolidFace(poseStack, consumer, packedLight, overlay, color, alpha, minX, minY, minZ, maxX, maxY, maxZ, Face.LEFT, 0.84F, expansion);
                    }
                    if (!isOccupied(part, x, y, z - 1, mask, occluders)) {
                        emitSolidFace(poseStack, consumer, packedLight, overlay, color, alpha, minX, minY, minZ, maxX, maxY, maxZ, Face.FRONT, 0.9F, expansion);
                    }
                    if (!isOccupied(part, x, y, z + 1, mask, occluders)) {
                        emitSolidFace(poseStack, consumer, packedLight, overlay, color, alpha, minX, minY, minZ, maxX, maxY, maxZ, Face.BACK, 0.72F, expansion);
                    }
                }
            }
        }
    }

    /**
     * Any coordinate outside the part's grid counts as empty, so voxels on the grid's outer edge
     * always expose their outward faces.
     */
    private static boolean hasNeighbor(BitSet mask, VoxelBodyPart part, int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= part.sizeX() || y >= part.sizeY() || z >= part.sizeZ()) {
            return false;
        }
        return mask.get(part.index(x, y, z));
    }

    /**
     * True if the cell is set in mask or in any non-null occluder; null occluders are skipped, so
     * callers may pass absent masks.
     */
    private static boolean isOccupied(VoxelBodyPart part, int x, int y, int z, BitSet mask, BitSet... occluders) {
        if (hasNeighbor(mask, part, x, y, z)) {
            return true;
        }

        for (BitSet occluder : occluders) {
            if (occluder != null && hasNeighbor(occluder, part, x, y, z)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps a blood shade to an RGB colour. Shades 1 to 3 have fixed colours; every other byte,
     * including larger or negative ones, falls to the default. Callers pass only non-zero shades.
     */
    private static int bloodColor(byte shade) {
        return switch (shade) {
            case 1 -> 0x8C171B;
            case 2 -> 0xA3171D;
            case 3 -> 0xBC1C23;
            default -> 0xD4292A;
        };
    }

    /**
     * Alpha per shade, keyed the same way as bloodColor, so shade 3 is fully opaque and the others
     * slightly translucent.
     */
    private static float bloodAlpha(byte shade) {
        return switch (shade) {
            case 1 -> 0.9F;
            case 2 -> 0.96F;
            case 3 -> 1.0F;
            default -> 0.92F;
        };
    }

    /**
     * Picks one of five flesh colours from a hash of part ordinal, position and index taken modulo
     * 5, so neighbouring voxels vary while each voxel keeps its colour from frame to frame. If the
     * voxel or any of its six neighbours has blood, the colour is blended toward that shade's
     * blood colour. Example: shade 3 with variant 2 gives a tint of 0.34 + 0.33 + 0.06 = 0.73.
     */
    private static int fleshColor(VoxelBodyPart part, int x, int y, int z, int index, byte[] bloodMask) {
        int variant = Math.floorMod(part.ordinal() * 37 + x * 19 + y * 11 + z * 7 + index * 3, 5);
        int baseColor = switch (variant) {
            case 0 -> 0x8A4346;
            case 1 -> 0x94484A;
            case 2 -> 0x7B373B;
            case 3 -> 0xA25355;
            default -> 0x873C41;
        };
        byte bloodShade = sampleBloodShade(part, bloodMask, x, y, z, index);
        if (bloodShade == 0) {
            return baseColor;
        }

        // The upper clamp keeps at least 20 percent of the flesh colour: shade 4 with variant 4
        // would give 0.90 and is cut to 0.8.
        float tint = Mth.m_14036_(0.34F + bloodShade * 0.11F + variant * 0.03F, 0.38F, 0.8F);
        return mixColor(baseColor, bloodColor(bloodShade), tint);
    }

    /**
     * Bone keeps its base colour unless sampleBoneBloodShade finds blood, and even then only
     * voxels whose hash falls at or below a threshold are recoloured, which gives a speckled
     * stain. Example: shade 1 with variant 0 gives a threshold of 26, so 27 of the 100 possible
     * seeds take the stain; shade 3 with variant 3 raises the threshold to 54.
     */
    private static int bloodyBoneColor(int baseColor, VoxelBodyPart part, int x, int y, int z, int index, byte[] bloodMask) {
        byte bloodShade = sampleBoneBloodShade(part, bloodMask, x, y, z, index);
        // The variant, 0 to 3, shifts both the coverage threshold and the chosen stain colour.
        int variant = Math.floorMod(part.ordinal() * 31 + x * 13 + y * 7 + z * 17 + index * 5, 4);
        if (bloodShade == 0) {
            return baseColor;
        }

        int coverageSeed = Math.floorMod(part.ordinal() * 67 + x * 19 + y * 23 + z * 11 + index * 5, 100);
        int coverageThreshold = 18 + bloodShade * 8 + variant * 4;
        if (coverageSeed > coverageThreshold) {
            return baseColor;
        }

        return boneBloodColor(bloodShade, variant);
    }

    /**
     * Returns the strongest shade among the voxel and its six face neighbours, so blood spreads
     * one voxel into the surrounding flesh. A null or empty array means no blood at all; otherwise
     * the array is read at grid indices and must cover the whole part.
     */
    private static byte sampleBloodShade(VoxelBodyPart part, byte[] bloodMask, int x, int y, int z, int index) {
        if (bloodMask == null || bloodMask.length == 0) {
            return 0;
        }

        byte shade = bloodMask[index];
        shade = maxShade(shade, bloodShadeAt(part, bloodMask, x + 1, y, z));
        shade = maxShade(shade, bloodShadeAt(part, bloodMask, x - 1, y, z));
        shade = maxShade(shade, bloodShadeAt(part, bloodMask, x, y + 1, z));
        shade = maxShade(shade, bloodShadeAt(part, bloodMask, x, y - 1, z));
        shade = maxShade(shade, bloodShadeAt(part, bloodMask, x, y, z + 1));
        return maxShade(shade, bloodShadeAt(part, bloodMask, x, y, z - 1));
    }

    /**
     * Unlike flesh, bone takes its own shade in full but picks up a neighbour's shade only by
     * chance. Example: a strongest neighbour shade of 2 gives a spread chance of 38, so seeds 0 to
     * 38 (39 of 100 values) take shade 2 and the rest stay clean.
     */
    private static byte sampleBoneBloodShade(VoxelBodyPart part, byte[] bloodMask, int x, int y, int z, int index) {
        if (bloodMask == null || bloodMask.length == 0) {
            return 0;
        }

        byte direct = bloodMask[index];
        if (direct != 0) {
            return direct;
        }

        byte adjacent = 0;
        adjacent = maxShade(adjacent, bloodShadeAt(part, bloodMask, x + 1, y, z));
        adjacent = maxShade(adjacent, bloodShadeAt(part, bloodMask, x - 1, y, z));
        adjacent = maxShade(adjacent, bloodShadeAt(part, bloodMask, x, y + 1, z));
        adjacent = maxShade(adjacent, bloodShadeAt(part, bloodMask, x, y - 1, z));
        adjacent = maxShade(adjacent, bloodShadeAt(part, bloodMask, x, y, z + 1));
        adjacent = maxShade(adjacent, bloodShadeAt(part, bloodMask, x, y, z - 1));
        if (adjacent == 0) {
            return 0;
        }

        int bleedSeed = Math.floorMod(part.ordinal() * 41 + x * 17 + y * 31 + z * 13 + index * 7, 100);
        int spreadChance = 22 + adjacent * 8;
        return bleedSeed <= spreadChance ? adjacent : 0;
    }

    /**
     * Same bounds rule as hasNeighbor: cells outside the grid read as shade 0.
     */
    private static byte bloodShadeAt(VoxelBodyPart part, byte[] bloodMask, int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= part.sizeX() || y >= part.sizeY() || z >= part.sizeZ()) {
            return 0;
        }
        return bloodMask[part.index(x, y, z)];
    }

    /**
     * Compares the bytes as unsigned 0 to 255, so a negative byte ranks above any positive one.
     */
    private static byte maxShade(byte current, byte candidate) {
        return (byte) Math.max(current & 0xFF, candidate & 0xFF);
    }

    /**
     * Cycles through four stain colours; adding the variant lets voxels with the same shade
     * differ. Example: shade 2 with variant 3 gives (2 - 1 + 3) mod 4 = 0, the first colour.
     */
    private static int boneBloodColor(byte shade, int variant) {
        return switch (Math.floorMod(shade - 1 + variant, 4)) {
            case 0 -> 0x5A0A0C;
            case 1 -> 0x6C1013;
            case 2 -> 0x7A171A;
            default -> 0x8A2325;
        };
    }

    /**
     * Blends each RGB channel linearly from baseColor toward tintColor, with the factor clamped to
     * 0..1: 0 returns the base and 1 the tint. Example: red channels 138 and 188 with factor 0.5
     * give 163. Bits above the low 24 are dropped.
     */
    private static int mixColor(int baseColor, int tintColor, float factor) {
        float clamped = Mth.m_14036_(factor, 0.0F, 1.0F);
        int baseR = (baseColor >> 16) & 255;
        int baseG = (baseColor >> 8) & 255;
        int baseB = baseColor & 255;
        int tintR = (tintColor >> 16) & 255;
        int tintG = (tintColor >> 8) & 255;
        int tintB = tintColor & 255;
        int r = Mth.m_14143_(baseR + (tintR - baseR) * clamped);
        int g = Mth.m_14143_(baseG + (tintG - baseG) * clamped);
        int b = Mth.m_14143_(baseB + (tintB - baseB) * clamped);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * A non-zero shade replaces the whole skin face with a flat blood colour sent to the blood
     * builder; the shade's own alpha is used and the passed alpha and UVs are ignored.
     */
    private static void emitSkinOrBloodFace(PoseStack poseStack, VertexConsumer skinConsumer, VertexConsumer bloodConsumer, int packedLight, int overlay, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, Face face, TextureQuad quad, float brightness, float alpha, float expansion, byte bloodShade) {
        if (bloodShade != 0) {
            emitSolidFace(poseStack, bloodConsumer, packedLight, overlay, bloodColor(bloodShade), bloodAlpha(bloodShade), minX, minY, minZ, maxX, maxY, maxZ, face, brightness, expansion);
            return;
        }

        emitTexturedFace(poseStack, skinConsumer, packedLight, overlay, minX, minY, minZ, maxX, maxY, maxZ, face, quad, brightness, alpha, expansion);
    }

    /**
     * The colour is split into 0..1 channels, each scaled by brightness, so 0xFF8000 at brightness
     * 0.5 becomes 0.5, 0.25, 0. The four corners take UV corners (0,0), (0,1), (1,1) and (1,0) of
     * the white texture.
     */
    private static void emitSolidFace(PoseStack poseStack, VertexConsumer consumer, int packedLight, int overlay, int color, float alpha, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, Face face, float brightness, float expansion) {
        float red = ((color >> 16) & 255) / 255.0F * brightness;
        float green = ((color >> 8) & 255) / 255.0F * brightness;
        float blue = (color & 255) / 255.0F * brightness;

        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        FaceVertices vertices = face.vertices(minX, minY, minZ, maxX, maxY, maxZ, expansion);

        putVertex(consumer, pose, normal, vertices.x1, vertices.y1, vertices.z1, red, green, blue, alpha, 0.0F, 0.0F, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
        putVertex(consumer, pose, normal, vertices.x2, vertices.y2, vertices.z2, red, green, blue, alpha, 0.0F, 1.0F, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
        putVertex(consumer, pose, normal, vertices.x3, vertices.y3, vertices.z3, red, green, blue, alpha, 1.0F, 1.0F, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
        putVertex(consumer, pose, normal, vertices.x4, vertices.y4, vertices.z4, red, green, blue, alpha, 1.0F, 0.0F, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
    }

    /**
     * The skin texture supplies the colour; brightness goes in as a grey vertex colour that
     * darkens the face according to its orientation.
     */
    private static void emitTexturedFace(PoseStack poseStack, VertexConsumer consumer, int packedLight, int overlay, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, Face face, TextureQuad quad, float brightness, float alpha, float expansion) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        FaceVertices vertices = face.vertices(minX, minY, minZ, maxX, maxY, maxZ, expansion);

        putVertex(consumer, pose, normal, vertices.x1, vertices.y1, vertices.z1, brightness, brightness, brightness, alpha, quad.u1, quad.v1, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
        putVertex(consumer, pose, normal, vertices.x2, vertices.y2, vertices.z2, brightness, brightness, brightness, alpha, quad.u2, quad.v2, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
        putVertex(consumer, pose, normal, vertices.x3, vertices.y3, vertices.z3, brightness, brightness, brightness, alpha, quad.u3, quad.v3, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
        putVertex(consumer, pose, normal, vertices.x4, vertices.y4, vertices.z4, brightness, brightness, brightness, alpha, quad.u4, quad.v4, packedLight, overlay, face.normalX, face.normalY, face.normalZ);
    }

    /**
     * Positions arrive in voxel units and are divided by 16 here, so one voxel is one sixteenth of
     * a block; the normal is passed with the pose's normal matrix.
     */
    private static void putVertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normalMatrix, float x, float y, float z, float red, float green, float blue, float alpha, float u, float v, int packedLight, int overlay, float normalX, float normalY, float normalZ) {
        consumer.m_252986_(pose, x / 16.0F, y / 16.0F, z / 16.0F)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(overlay)
                .m_85969_(packedLight)
                .m_252939_(normalMatrix, normalX, normalY, normalZ)
                .m_5752_();
    }

    /**
     * Supplies the colour for the voxel at x, y, z with its flat index, letting renderSolidMask
     * mesh flesh and bone in one loop.
     */
    @FunctionalInterface
    private interface MaskColorResolver {
        int colorAt(VoxelBodyPart part, int x, int y, int z, int index);
    }

    /**
     * Sets part visibility, arm poses and animation state on the model taken from the renderer,
     * and returns the body yaw and age in ticks that applyRootTransform needs. The model is
     * changed in place, so its pose holds only until it is set up again; render and
     * captureRenderedPose read it straight after this call.
     */
    private static ModelAnimation prepareModel(PlayerModel<AbstractClientPlayer> model, AbstractClientPlayer player, float partialTicks) {
        // In this branch only the head and hat parts are switched on explicitly; the outer layers
        // keep whatever they had.
        if (player.m_5833_()) {
            model.m_8009_(false);
            model.f_102808_.f_104207_ = true;
            model.f_102809_.f_104207_ = true;
        } else {
            // Each outer layer follows the player's own model-part setting.
            model.m_8009_(true);
            model.f_102809_.f_104207_ = player.m_36170_(PlayerModelPart.HAT);
            model.f_103378_.f_104207_ = player.m_36170_(PlayerModelPart.JACKET);
            model.f_103376_.f_104207_ = player.m_36170_(PlayerModelPart.LEFT_PANTS_LEG);
            model.f_103377_.f_104207_ = player.m_36170_(PlayerModelPart.RIGHT_PANTS_LEG);
            model.f_103374_.f_104207_ = player.m_36170_(PlayerModelPart.LEFT_SLEEVE);
            model.f_103375_.f_104207_ = player.m_36170_(PlayerModelPart.RIGHT_SLEEVE);
            model.f_102817_ = player.m_6047_();
            HumanoidModel.ArmPose mainPose = getArmPose(player, InteractionHand.MAIN_HAND);
            HumanoidModel.ArmPose offPose = getArmPose(player, InteractionHand.OFF_HAND);
            // When the main-hand pose passes this check, the off hand is reduced to EMPTY or ITEM
            // depending on its stack, dropping any use pose it had.
            if (mainPose.m_102897_()) {
                offPose = player.m_21206_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
            }

            // The main and off poses go to the model's two arm fields according to which arm is
            // the player's main one.
            if (player.m_5737_() == HumanoidArm.RIGHT) {
                model.f_102816_ = mainPose;
                model.f_102815_ = offPose;
            } else {
                model.f_102816_ = offPose;
                model.f_102815_ = mainPose;
            }
        }

        model.f_102608_ = player.m_21324_(partialTicks);
        model.f_102609_ = player.m_20159_();
        model.f_102610_ = player.m_6162_();
        // Body and head yaw are interpolated between the previous and current tick values; the
        // head yaw passed on to the model is measured relative to the body.
        float bodyRot = Mth.m_14189_(partialTicks, player.f_20884_, player.f_20883_);
        float headRot = Mth.m_14189_(partialTicks, player.f_20886_, player.f_20885_);
        float netHeadYaw = headRot - bodyRot;
        // While riding a living entity, the body follows the vehicle's yaw, but the head may turn
        // at most 85 degrees from it, and past 50 degrees the body is pulled a further 20 percent
        // toward the head. Example: head 100 over vehicle 0 is limited to 85, giving body 15, then
        // body 32 and a net head yaw of 68.
        if (player.m_20159_() && player.m_20202_() instanceof LivingEntity vehicle) {
            bodyRot = Mth.m_14189_(partialTicks, vehicle.f_20884_, vehicle.f_20883_);
            netHeadYaw = headRot - bodyRot;
            float wrapped = Mth.m_14177_(netHeadYaw);
            wrapped = Mth.m_14036_(wrapped, -85.0F, 85.0F);
            bodyRot = headRot - wrapped;
            if (wrapped * wrapped > 2500.0F) {
                bodyRot += wrapped * 0.2F;
            }
            netHeadYaw = headRot - bodyRot;
        }

        float headPitch = Mth.m_14179_(partialTicks, player.f_19860_, player.m_146909_());
        // When this renderer check holds, pitch and yaw are both negated, in step with the
        // 180-degree turn applied in baseSetupRotations.
        if (LivingEntityRenderer.m_194453_(player)) {
            headPitch *= -1.0F;
            netHeadYaw *= -1.0F;
        }

        float ageInTicks = player.f_19797_ + partialTicks;
        float limbSwingAmount = 0.0F;
        float limbSwing = 0.0F;
        // Limb swing stays zero while riding or when the liveness check fails, so the legs hold
        // still.
        if (!player.m_20159_() && player.m_6084_()) {
            limbSwingAmount = player.f_267362_.m_267711_(partialTicks);
            limbSwing = player.f_267362_.m_267590_(partialTicks);
            // Swing is tripled in this case, and the swing amount is capped at 1 in every case
            // that reaches here.
            if (player.m_6162_()) {
                limbSwing *= 3.0F;
            }
            limbSwingAmount = Math.min(limbSwingAmount, 1.0F);
        }

        // Both model calls get the limb values computed above; the second also gets the head
        // angles and the age.
        model.m_6839_(player, limbSwing, limbSwingAmount, partialTicks);
        model.m_6973_(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        return new ModelAnimation(bodyRot, ageInTicks);
    }

    /**
     * The order here is part of the pose: first the sleeping offset (the bed direction times a
     * standing-pose height less 0.1), then the rotations from setupRotations, then the fixed
     * factors and offset. captureRenderedPose depends on producing the same matrix that render
     * does.
     */
    private static void applyRootTransform(AbstractClientPlayer player, float partialTicks, PoseStack poseStack, float bodyRot, float ageInTicks) {
        if (player.m_217003_(Pose.SLEEPING)) {
            Direction direction = player.m_21259_();
            if (direction != null) {
                float offset = player.m_20236_(Pose.STANDING) - 0.1F;
                poseStack.m_252880_(-direction.m_122429_() * offset, 0.0F, -direction.m_122431_() * offset);
            }
        }

        setupRotations(player, poseStack, ageInTicks, bodyRot, partialTicks);
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        poseStack.m_85841_(0.9375F, 0.9375F, 0.9375F);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
    }

    /**
     * Three cases. The first, with its flight timer, tilts the body by up to -90 degrees minus
     * pitch and turns it toward the motion. Otherwise a positive swim amount blends in a forward
     * tilt. Otherwise only the base rotations apply. Every case starts with baseSetupRotations.
     */
    private static void setupRotations(AbstractClientPlayer player, PoseStack poseStack, float ageInTicks, float bodyRot, float partialTicks) {
        float swimAmount = player.m_20998_(partialTicks);
        if (player.m_21255_()) {
            baseSetupRotations(player, poseStack, ageInTicks, bodyRot, partialTicks);
            float flightTicks = player.m_21256_() + partialTicks;
            // The tilt factor grows with the square of elapsed ticks and saturates at 10 ticks; at
            // 5 ticks it is 25 / 100 = 0.25.
            float t = Mth.m_14036_(flightTicks * flightTicks / 100.0F, 0.0F, 1.0F);
            if (!player.m_21209_()) {
                poseStack.m_252781_(Axis.f_252529_.m_252977_(t * (-90.0F - player.m_146909_())));
            }

            Vec3 view = player.m_20252_(partialTicks);
            Vec3 motion = player.m_272267_(partialTicks);
            double motionHorizontal = motion.m_165925_();
            double viewHorizontal = view.m_165925_();
            // Both horizontal values must be positive, which avoids a division by zero when there
            // is no horizontal motion or view. The sign of the 2D cross product picks the turn
            // direction, and the arc cosine of the normalized dot product gives its size.
            if (motionHorizontal > 0.0 && viewHorizontal > 0.0) {
                double dot = (motion.f_82479_ * view.f_82479_ + motion.f_82481_ * view.f_82481_) / Math.sqrt(motionHorizontal * viewHorizontal);
                double cross = motion.f_82479_ * view.f_82481_ - motion.f_82481_ * view.f_82479_;
                poseStack.m_252781_(Axis.f_252436_.m_252961_((float) (Math.signum(cross) * Math.acos(dot))));
            }
        } else if (swimAmount > 0.0F) {
            baseSetupRotations(player, poseStack, ageInTicks, bodyRot, partialTicks);
            // The tilt blends from 0 to xRot by the swim amount; with level pitch and a swim
            // amount of 0.5 it is -45 degrees.
            float xRot = player.m_20069_() ? -90.0F - player.m_146909_() : -90.0F;
            poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(swimAmount, 0.0F, xRot)));
            if (player.m_6067_()) {
                poseStack.m_252880_(0.0F, -1.0F, 0.3F);
            }
        } else {
            baseSetupRotations(player, poseStack, ageInTicks, bodyRot, partialTicks);
        }
    }

    private static void baseSetupRotations(AbstractClientPlayer player, PoseStack poseStack, float ageInTicks, float bodyRot, float partialTicks) {
        // Adds a wobble to the body yaw driven by the cosine of the tick count.
        if (player.m_146890_()) {
            bodyRot += (float) (Math.cos(player.f_19797_ * 3.25) * Math.PI * 0.4000000059604645);
        }

        // Sleeping players skip this yaw turn; their facing comes from the bed direction further
        // down.
        if (!player.m_217003_(Pose.SLEEPING)) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyRot));
        }

        if (player.m_21209_()) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F - player.m_146909_()));
            poseStack.m_252781_(Axis.f_252436_.m_252977_((player.f_19797_ + partialTicks) * -75.0F));
        } else if (player.m_217003_(Pose.SLEEPING)) {
            Direction direction = player.m_21259_();
            // Each horizontal direction maps to a fixed yaw, and any other direction, or none,
            // falls back to the body yaw.
            float facingRot = direction != null ? switch (direction) {
                case SOUTH -> 90.0F;
                case WEST -> 0.0F;
                case NORTH -> 270.0F;
                case EAST -> 180.0F;
                default -> bodyRot;
            } : bodyRot;
            poseStack.m_252781_(Axis.f_252436_.m_252977_(facingRot));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(270.0F));
        } else if (LivingEntityRenderer.m_194453_(player)) {
            poseStack.m_252880_(0.0F, player.m_20206_() + 0.1F, 0.0F);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        }
    }

    /**
     * An empty hand gives EMPTY. A hand currently in use takes the pose for its item's use
     * animation, with ITEM for any other animation. An idle hand holding a crossbow that passes
     * the check below gets CROSSBOW_HOLD, and everything else gets ITEM.
     */
    private static HumanoidModel.ArmPose getArmPose(AbstractClientPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_()) {
            return HumanoidModel.ArmPose.EMPTY;
        }

        // Only the hand reported as in use, with a positive remaining-use count, gets a
        // use-animation pose.
        if (player.m_7655_() == hand && player.m_21212_() > 0) {
            UseAnim anim = stack.m_41780_();
            return switch (anim) {
                case BLOCK -> HumanoidModel.ArmPose.BLOCK;
                case BOW -> HumanoidModel.ArmPose.BOW_AND_ARROW;
                case SPEAR -> HumanoidModel.ArmPose.THROW_SPEAR;
                case CROSSBOW -> hand == player.m_7655_() ? HumanoidModel.ArmPose.CROSSBOW_CHARGE : HumanoidModel.ArmPose.ITEM;
                case SPYGLASS -> HumanoidModel.ArmPose.SPYGLASS;
                case TOOT_HORN -> HumanoidModel.ArmPose.TOOT_HORN;
                case BRUSH -> HumanoidModel.ArmPose.BRUSH;
                default -> HumanoidModel.ArmPose.ITEM;
            };
        }

        // Needs the player flag tested first to be false, the item to be a crossbow, and the
        // crossbow check to pass.
        if (!player.f_20911_ && stack.m_150930_(Items.f_42717_) && CrossbowItem.m_40932_(stack)) {
            return HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }

        return HumanoidModel.ArmPose.ITEM;
    }

    /**
     * Works out which stack belongs in each hand from the main arm and returns early when both are
     * empty. In the model's flag case it shifts up 0.75 and halves the scale, then draws the right
     * hand before the left.
     */
    private static void renderHeldItems(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        boolean rightMainArm = player.m_5737_() == HumanoidArm.RIGHT;
        ItemStack leftHandItem = rightMainArm ? player.m_21206_() : player.m_21205_();
        ItemStack rightHandItem = rightMainArm ? player.m_21205_() : player.m_21206_();
        if (leftHandItem.m_41619_() && rightHandItem.m_41619_()) {
            return;
        }

        poseStack.m_85836_();
        if (model.f_102610_) {
            poseStack.m_252880_(0.0F, 0.75F, 0.0F);
            poseStack.m_85841_(0.5F, 0.5F, 0.5F);
        }

        renderArmWithItem(player, model, rightHandItem, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, bufferSource, packedLight);
        renderArmWithItem(player, model, leftHandItem, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    /**
     * Moves to the arm's hand position on the model, turns -90 and 180 degrees, and nudges one
     * sixteenth sideways (negative for the left arm) and forward, then lets the game's item
     * renderer draw the stack with the hand's display context. Left-hand items are skipped when
     * TaczClientCompat asks for it.
     */
    private static void renderArmWithItem(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model, ItemStack itemStack, ItemDisplayContext displayContext, HumanoidArm arm, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (itemStack.m_41619_()) {
            return;
        }

        if (arm == HumanoidArm.LEFT && TaczClientCompat.shouldSkipLeftHandItem(player)) {
            return;
        }

        poseStack.m_85836_();
        model.m_6002_(arm, poseStack);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        boolean leftArm = arm == HumanoidArm.LEFT;
        poseStack.m_252880_((leftArm ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        Minecraft.m_91087_().m_91290_()
                .m_234586_()
                .m_269530_(player, itemStack, displayContext, leftArm, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    /**
     * Outlines the full bounds of the part's voxel grid in a fixed colour per part, with both legs
     * sharing one colour. The box spans renderMin to renderMin plus size on each axis, divided by
     * 16 like the vertices, so the outline keeps the full size even where voxels are destroyed.
     */
    private static void renderPartHitbox(PoseStack poseStack, VertexConsumer lineConsumer, VoxelBodyPart part) {
        float red = switch (part) {
            case HEAD -> 1.0F;
            case BODY -> 0.92F;
            case RIGHT_ARM -> 1.0F;
            case LEFT_ARM -> 0.25F;
            case RIGHT_LEG, LEFT_LEG -> 0.42F;
        };
        float green = switch (part) {
            case HEAD -> 0.82F;
            case BODY -> 0.92F;
            case RIGHT_ARM -> 0.25F;
            case LEFT_ARM -> 0.65F;
            case RIGHT_LEG, LEFT_LEG -> 1.0F;
        };
        float blue = switch (part) {
            case HEAD -> 0.25F;
            case BODY -> 0.92F;
            case RIGHT_ARM -> 0.25F;
            case LEFT_ARM -> 1.0F;
            case RIGHT_LEG, LEFT_LEG -> 0.42F;
        };

        AABB box = new AABB(
                part.renderMinX() / 16.0F,
                part.renderMinY() / 16.0F,
                part.renderMinZ() / 16.0F,
                (part.renderMinX() + part.sizeX()) / 16.0F,
                (part.renderMinY() + part.sizeY()) / 16.0F,
                (part.renderMinZ() + part.sizeZ()) / 16.0F
        );
        LevelRenderer.m_109646_(poseStack, lineConsumer, box, red, green, blue, 1.0F);
    }

    /**
     * Builds the enabled-layer bitmask by OR-ing the value of each model part the player has
     * turned on, and compares the model name with "slim" to choose arm width. Live players and
     * ragdolls then share the layout below.
     */
    private static SkinLayers skinLayers(AbstractClientPlayer player, VoxelBodyPart part) {
        int modelPartMask = 0;
        for (PlayerModelPart modelPart : PlayerModelPart.values()) {
            if (player.m_36170_(modelPart)) {
                modelPartMask |= modelPart.m_36445_();
            }
        }

        return skinLayers("slim".equals(player.m_108564_()), modelPartMask, part);
    }

    /**
     * Returns the skin atlas boxes for a part: a base box always, and an outer box only when the
     * matching layer bit is set, so a null overlay means no outer layer. Slim arms use
     * 3-texel-wide boxes instead of 4; the voxel grid is the same, and SkinBox.scale stretches the
     * narrower strip across it.
     */
    private static SkinLayers skinLayers(boolean slim, int modelPartMask, VoxelBodyPart part) {
        int armWidth = slim ? 3 : 4;
        return switch (part) {
            case HEAD -> new SkinLayers(
                    new SkinBox(0, 0, 8, 8, 8),
                    hasModelPart(modelPartMask, PlayerModelPart.HAT) ? new SkinBox(32, 0, 8, 8, 8) : null
            );
            case BODY -> new SkinLayers(
                    new SkinBox(16, 16, 8, 12, 4),
                    hasModelPart(modelPartMask, PlayerModelPart.JACKET) ? new SkinBox(16, 32, 8, 12, 4) : null
            );
            case RIGHT_ARM -> new SkinLayers(
                    new SkinBox(40, 16, armWidth, 12, 4),
                    hasModelPart(modelPartMask, PlayerModelPart.RIGHT_SLEEVE) ? new SkinBox(40, 32, armWidth, 12, 4) : null
            );
            case LEFT_ARM -> new SkinLayers(
                    new SkinBox(32, 48, armWidth, 12, 4),
                    hasModelPart(modelPartMask, PlayerModelPart.LEFT_SLEEVE) ? new SkinBox(48, 48, armWidth, 12, 4) : null
            );
            case RIGHT_LEG -> new SkinLayers(
                    new SkinBox(0, 16, 4, 12, 4),
                    hasModelPart(modelPartMask, PlayerModelPart.RIGHT_PANTS_LEG) ? new SkinBox(0, 32, 4, 12, 4) : null
            );
            case LEFT_LEG -> new SkinLayers(
                    new SkinBox(16, 48, 4, 12, 4),
                    hasModelPart(modelPartMask, PlayerModelPart.LEFT_PANTS_LEG) ? new SkinBox(0, 48, 4, 12, 4) : null
            );
        };
    }

    /**
     * True only when every bit of the part's value is present in the mask.
     */
    private static boolean hasModelPart(int modelPartMask, PlayerModelPart part) {
        return (modelPartMask & part.m_36445_()) == part.m_36445_();
    }

    private static float normalizeTexture(float value) {
        return value / SKIN_ATLAS_SIZE;
    }

    /**
     * Uses the squared distance from the camera to the entity position: at least 576 (24 units)
     * gives LOW, at least 144 (12 units) gives MEDIUM, and anything closer gives HIGH. Example: an
     * entity 15 units away has 225 and renders at MEDIUM.
     */
    private static RenderDetail detailFor(Vec3 entityPos) {
        Vec3 cameraPos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double distanceSqr = cameraPos.m_82557_(entityPos);
        if (distanceSqr >= LOW_DETAIL_DISTANCE_SQR) {
            return RenderDetail.LOW;
        }
        return distanceSqr >= MEDIUM_DETAIL_DISTANCE_SQR ? RenderDetail.MEDIUM : RenderDetail.HIGH;
    }

    private enum RenderDetail {
        HIGH,
        MEDIUM,
        LOW
    }

    /**
     * One exposed skin face: the voxel's flat index (used to read the blood mask), its grid
     * coordinates and which of its sides is open.
     */
    private record SkinExposedFace(int index, int x, int y, int z, Face face) {
    }

    /**
     * Exposed skin faces for one part, tied to a copy of the shell mask they were computed from.
     */
    private static final class SkinGeometryCache {
        private BitSet lastShell;
        /**
         * lastShell starts null, and a shell mask never equals null, so the first use always
         * rebuilds.
         */
        private List<SkinExposedFace> exposedFaces = List.of();

        private void rebuild(VoxelBodyPart part, BitSet shellMask) {
            // The mask is cloned so that later changes to the caller's set cannot alter the stored
            // baseline and skip a needed rebuild.
            lastShell = (BitSet) shellMask.clone();
            exposedFaces = computeExposedSkinFaces(part, shellMask);
        }
    }

    /**
     * Keyed weakly by damage state, so an entry goes away once its state is no longer strongly
     * referenced; each value holds one slot per VoxelBodyPart ordinal, filled lazily.
     */
    private static final WeakHashMap<VoxelDamageState, SkinGeometryCache[]> SKIN_GEOMETRY_CACHE = new WeakHashMap<>();

    /**
     * Lists every side of a shell voxel whose neighbour across it is outside the grid or not in
     * the shell. This is the same exposure rule as renderSolidMask but with no occluders, so the
     * walls around a hole in the shell are skinned as well.
     */
    private static List<SkinExposedFace> computeExposedSkinFaces(VoxelBodyPart part, BitSet shellMask) {
        ArrayList<SkinExposedFace> faces = new ArrayList<>();
        for (int x = 0; x < part.sizeX(); x++) {
            for (int y = 0; y < part.sizeY(); y++) {
                for (int z = 0; z < part.sizeZ(); z++) {
                    int index = part.index(x, y, z);
                    if (!shellMask.get(index)) {
                        continue;
                    }
                    if (!hasNeighbor(shellMask, part, x, y - 1, z)) {
                        faces.add(new SkinExposedFace(index, x, y, z, Face.TOP));
                    }
                    if (!hasNeighbor(shellMask, part, x, y + 1, z)) {
                        faces.add(new SkinExposedFace(index, x, y, z, Face.BOTTOM));
                    }
                    if (!hasNeighbor(shellMask, part, x - 1, y, z)) {
                        faces.add(new SkinExposedFace(index, x, y, z, Face.RIGHT));
                    }
                    if (!hasNeighbor(shellMask, part, x + 1, y, z)) {
                        faces.add(new SkinExposedFace(index, x, y, z, Face.LEFT));
                    }
                    if (!hasNeighbor(shellMask, part, x, y, z - 1)) {
                        faces.add(new SkinExposedFace(index, x, y, z, Face.FRONT));
                    }
                    if (!hasNeighbor(shellMask, part, x, y, z + 1)) {
                        faces.add(new SkinExposedFace(index, x, y, z, Face.BACK));
                    }
                }
            }
        }
        return faces;
    }

    /**
     * Creates the per-state array and the per-part cache on first request; later calls return the
     * same cache while the state's entry is kept.
     */
    private static SkinGeometryCache cacheForSkinPart(VoxelDamageState damageState, VoxelBodyPart part) {
        SkinGeometryCache[] caches = SKIN_GEOMETRY_CACHE.get(damageState);
        if (caches == null) {
            caches = new SkinGeometryCache[VoxelBodyPart.values().length];
            SKIN_GEOMETRY_CACHE.put(damageState, caches);
        }
        int idx = part.ordinal();
        SkinGeometryCache cache = caches[idx];
        if (cache == null) {
            cache = new SkinGeometryCache();
            caches[idx] = cache;
        }
        return cache;
    }

    // At low detail only faces on even grid coordinates are drawn
    private static boolean shouldSubsampleLowLOD(SkinExposedFace face) {
        // True means the face is skipped. For each orientation the two coordinates lying in the
        // face's plane are tested, and an odd value in either drops the face, which keeps about
        // one face in four. Example: a TOP face at x 2, z 3 is skipped.
        return switch (face.face) {
            case TOP, BOTTOM -> (face.x & 1) != 0 || (face.z & 1) != 0;
            case RIGHT, LEFT -> (face.y & 1) != 0 || (face.z & 1) != 0;
            case FRONT, BACK -> (face.x & 1) != 0 || (face.y & 1) != 0;
        };
    }

    /**
     * Draws the cached exposed skin faces of a part for one skin box, rebuilding the cache first
     * when the shell mask differs from the last one seen. Each face takes texture coordinates from
     * the SkinBox side that matches its orientation, and is drawn as skin, or as blood when
     * applyBlood is set and its voxel has a non-zero shade.
     */
    private static void renderSkinMaskCached(PoseStack poseStack, VertexConsumer skinConsumer, VertexConsumer bloodConsumer,
                                             int packedLight, int overlay, VoxelDamageState damageState,
                                             VoxelBodyPart part, BitSet shellMask, byte[] bloodMask,
                                             SkinBox skinBox, boolean applyBlood, boolean hideBloodVoxels,
                                             float alpha, float expansion, RenderDetail detail) {
        SkinGeometryCache cache = cacheForSkinPart(damageState, part);
        // The comparison is by set contents, so an unchanged mask reuses the face list.
        if (!shellMask.equals(cache.lastShell)) {
            cache.rebuild(part, shellMask);
        }
        for (SkinExposedFace face : cache.exposedFaces) {
            if (detail == RenderDetail.LOW && shouldSubsampleLowLOD(face)) {
                continue;
            }
            // With hideBloodVoxels, a face is dropped whenever its voxel has any blood, whatever
            // the detail level.
            if (hideBloodVoxels && bloodMask != null && bloodMask[face.index] != 0) {
                continue;
            }
            byte bloodShade = applyBlood && bloodMask != null ? bloodMask[face.index] : 0;
            float minX = part.renderMinX() + face.x;
            float minY = part.renderMinY() + face.y;
            float minZ = part.renderMinZ() + face.z;
            float maxX = minX + 1.0F;
            float maxY = minY + 1.0F;
            float maxZ = minZ + 1.0F;
            // Each orientation passes SkinBox the two grid coordinates that lie in that face's
            // plane.
            TextureQuad quad = switch (face.face) {
                case TOP -> skinBox.top(part, face.x, face.z);
                case BOTTOM -> skinBox.bottom(part, face.x, face.z);
                case RIGHT -> skinBox.right(part, face.y, face.z);
                case LEFT -> skinBox.left(part, face.y, face.z);
                case FRONT -> skinBox.front(part, face.x, face.y);
                case BACK -> skinBox.back(part, face.x, face.y);
            };
            // Must match the brightness factors in renderSolidMask so skin and exposed interior
            // are lit alike.
            float brightness = switch (face.face) {
                case TOP -> 0.62F;
                case BOTTOM -> 1.0F;
                case RIGHT -> 0.78F;
                case LEFT -> 0.84F;
                case FRONT -> 0.9F;
                case BACK -> 0.72F;
            };
            emitSkinOrBloodFace(poseStack, skinConsumer, bloodConsumer, packedLight, overlay, minX, minY, minZ, maxX, maxY, maxZ, face.face, quad, brightness, alpha, expansion, bloodShade);
        }
    }

    /**
     * The six sides of a voxel cell, each with its outward normal and a method that returns the
     * side's four corners, moved outward along the normal by expansion. Example: TOP for a cell
     * with minY 3 and expansion 0.25 lies at y 2.75.
     */
    private enum Face {
        TOP(0.0F, -1.0F, 0.0F) {
            @Override
            FaceVertices vertices(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float expansion) {
                float y = minY - expansion;
                return new FaceVertices(maxX, y, maxZ, minX, y, maxZ, minX, y, minZ, maxX, y, minZ);
            }
        },
        BOTTOM(0.0F, 1.0F, 0.0F) {
            @Override
            FaceVertices vertices(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float expansion) {
                float y = maxY + expansion;
                return new FaceVertices(maxX, y, minZ, minX, y, minZ, minX, y, maxZ, maxX, y, maxZ);
            }
        },
        /**
         * RIGHT lies on the minimum-X plane with normal -X, which is why the meshing loops pair it
         * with the x - 1 neighbour.
         */
        RIGHT(-1.0F, 0.0F, 0.0F) {
            @Override
            FaceVertices vertices(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float expansion) {
                float x = minX - expansion;
                return new FaceVertices(x, minY, minZ, x, minY, maxZ, x, maxY, maxZ, x, maxY, minZ);
            }
        },
        LEFT(1.0F, 0.0F, 0.0F) {
            @Override
            FaceVertices vertices(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float expansion) {
                float x = maxX + expansion;
                return new FaceVertices(x, minY, maxZ, x, minY, minZ, x, maxY, minZ, x, maxY, maxZ);
            }
        },
        FRONT(0.0F, 0.0F, -1.0F) {
            @Override
            FaceVertices vertices(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float expansion) {
                float z = minZ - expansion;
                return new FaceVertices(maxX, minY, z, minX, minY, z, minX, maxY, z, maxX, maxY, z);
            }
        },
        BACK(0.0F, 0.0F, 1.0F) {
            @Override
            FaceVertices vertices(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float expansion) {
                float z = maxZ + expansion;
                return new FaceVertices(minX, minY, z, maxX, minY, z, maxX, maxY, z, minX, maxY, z);
            }
        };

        private final float normalX;
        private final float normalY;
        private final float normalZ;

        Face(float normalX, float normalY, float normalZ) {
            this.normalX = normalX;
            this.normalY = normalY;
            this.normalZ = normalZ;
        }

        abstract FaceVertices vertices(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float expansion);
    }

    /**
     * The values from prepareModel that applyRootTransform needs after posing; bodyRot is also
     * stored in captured snapshots.
     */
    private record ModelAnimation(float bodyRot, float ageInTicks) {
    }

    /**
     * A null overlay means the part has no outer layer to draw.
     */
    private record SkinLayers(SkinBox base, SkinBox overlay) {
    }

    /**
     * A box in the skin atlas, in texels: the texU/texV corner, plus the width, height and depth
     * of the box laid out flat around it. Each side method maps a voxel's in-plane grid
     * coordinates to a proportional strip of texels, then divides by SKIN_ATLAS_SIZE.
     */
    private record SkinBox(int texU, int texV, int textureWidth, int textureHeight, int textureDepth) {
        /**
         * The top strip starts depth texels right of texU and spans width texels. Rows are read
         * with z reversed, so z 0 takes the last row. Example: with texU 0, depth 8, width 8 on a
         * part 8 voxels wide, x 3 maps to u 11/64 to 12/64.
         */
        TextureQuad top(VoxelBodyPart part, int x, int z) {
            float u0 = normalizeTexture(texU + textureDepth + scale(textureWidth, x, part.sizeX()));
            float u1 = normalizeTexture(texU + textureDepth + scale(textureWidth, x + 1, part.sizeX()));
            float v0 = normalizeTexture(texV + scale(textureDepth, part.sizeZ() - z - 1, part.sizeZ()));
            float v1 = normalizeTexture(texV + scale(textureDepth, part.sizeZ() - z, part.sizeZ()));
            return new TextureQuad(u1, v0, u0, v0, u0, v1, u1, v1);
        }

        /**
         * The bottom strip sits width texels further right than the top strip, with the same rows,
         * and its v corners are swapped relative to top.
         */
        TextureQuad bottom(VoxelBodyPart part, int x, int z) {
            float u0 = normalizeTexture(texU + textureDepth + textureWidth + scale(textureWidth, x, part.sizeX()));
            float u1 = normalizeTexture(texU + textureDepth + textureWidth + scale(textureWidth, x + 1, part.sizeX()));
            float v0 = normalizeTexture(texV + scale(textureDepth, part.sizeZ() - z - 1, part.sizeZ()));
            float v1 = normalizeTexture(texV + scale(textureDepth, part.sizeZ() - z, part.sizeZ()));
            return new TextureQuad(u1, v1, u0, v1, u0, v0, u1, v0);
        }

        /**
         * The right side occupies the first depth texels of the side row, depth texels below texV,
         * with z reversed.
         */
        TextureQuad right(VoxelBodyPart part, int y, int z) {
            float u0 = normalizeTexture(texU + scale(textureDepth, part.sizeZ() - z - 1, part.sizeZ()));
            float u1 = normalizeTexture(texU + scale(textureDepth, part.sizeZ() - z, part.sizeZ()));
            float v0 = normalizeTexture(texV + textureDepth + scale(textureHeight, y, part.sizeY()));
            float v1 = normalizeTexture(texV + textureDepth + scale(textureHeight, y + 1, part.sizeY()));
            return new TextureQuad(u1, v0, u0, v0, u0, v1, u1, v1);
        }

        /**
         * The left side starts after the right side and the front, at depth plus width texels; z
         * runs forward here.
         */
        TextureQuad left(VoxelBodyPart part, int y, int z) {
            float u0 = normalizeTexture(texU + textureDepth + textureWidth + scale(textureDepth, z, part.sizeZ()));
            float u1 = normalizeTexture(texU + textureDepth + textureWidth + scale(textureDepth, z + 1, part.sizeZ()));
            float v0 = normalizeTexture(texV + textureDepth + scale(textureHeight, y, part.sizeY()));
            float v1 = normalizeTexture(texV + textureDepth + scale(textureHeight, y + 1, part.sizeY()));
            return new TextureQuad(u1, v0, u0, v0, u0, v1, u1, v1);
        }

        /**
         * The front uses the same horizontal range as top, in the side row below it.
         */
        TextureQuad front(VoxelBodyPart part, int x, int y) {
            float u0 = normalizeTexture(texU + textureDepth + scale(textureWidth, x, part.sizeX()));
            float u1 = normalizeTexture(texU + textureDepth + scale(textureWidth, x + 1, part.sizeX()));
            float v0 = normalizeTexture(texV + textureDepth + scale(textureHeight, y, part.sizeY()));
            float v1 = normalizeTexture(texV + textureDepth + scale(textureHeight, y + 1, part.sizeY()));
            return new TextureQuad(u1, v0, u0, v0, u0, v1, u1, v1);
        }

        /**
         * The back starts at twice depth plus width, with x reversed, so a voxel at x 0 maps to
         * the far end of the strip.
         */
        TextureQuad back(VoxelBodyPart part, int x, int y) {
            float u0 = normalizeTexture(texU + textureDepth + textureWidth + textureDepth + scale(textureWidth, part.sizeX() - x - 1, part.sizeX()));
            float u1 = normalizeTexture(texU + textureDepth + textureWidth + textureDepth + scale(textureWidth, part.sizeX() - x, part.sizeX()));
            float v0 = normalizeTexture(texV + textureDepth + scale(textureHeight, y, part.sizeY()));
            float v1 = normalizeTexture(texV + textureDepth + scale(textureHeight, y + 1, part.sizeY()));
            return new TextureQuad(u1, v0, u0, v0, u0, v1, u1, v1);
        }

        /**
         * Proportional mapping from grid position to texels. Example: a 3-texel strip over a part
         * 4 voxels wide puts position 1 at 0.75 and position 2 at 1.5.
         */
        private static float scale(int textureSize, int position, int renderSize) {
            return textureSize * (position / (float) renderSize);
        }
    }

    /**
     * Four UV pairs in the same corner order as FaceVertices, read in that order by
     * emitTexturedFace.
     */
    private record TextureQuad(float u1, float v1, float u2, float v2, float u3, float v3, float u4, float v4) {
    }

    /**
     * The four corners of one face, in voxel units, in the order putVertex receives them.
     */
    private record FaceVertices(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4) {
    }
}
