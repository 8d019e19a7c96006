/*
 * Tracks voxel damage per body part in four layers: shell, flesh and skeleton bit masks, plus one
 * blood-shade byte per voxel, all indexed by VoxelBodyPart.index. applyImpact finds an entry
 * direction, removes the struck voxel, optionally blasts a crater, tunnels through flesh and then
 * stains a ring of blood. Hash noise seeded from the impact point makes the same hit on the same
 * state reproduce the same pattern. restoreGradually heals a bounded number of voxels per call,
 * and save/load round-trip the layers through a CompoundTag. The damaged flag caches whether any
 * part differs from its fresh state.
 */
package com.cyrobex.entitydamage.common;

import java.util.BitSet;
import java.util.EnumMap;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public final class VoxelDamageState {
    /**
     * Extra tunnelling depth per point of damage for bullet profiles; damage 10 gives
     * additionalDepth 1.4 voxels.
     */
    private static final double BULLET_DEPTH_SCALE = 0.14D;
    /**
     * Inward offset, in voxels, of the first flesh search point when the hit landed on shell;
     * BASE_FLESH_DEPTH serves every other material, so a shell hit starts its tunnel deeper.
     */
    private static final double BASE_SHELL_DEPTH = 0.95D;
    private static final double BASE_FLESH_DEPTH = 0.40D;
    /**
     * Spacing between successive flesh search points along the hint axis, and the divisor that
     * turns total depth into a layer count.
     */
    private static final double DEPTH_STEP = 0.92D;

    /**
     * After construction or reset each map holds an entry for every VoxelBodyPart; bits are
     * indexed with part.index(x, y, z), and a set bit means that material is still present at the
     * voxel.
     */
    private final EnumMap<VoxelBodyPart, BitSet> shellByPart = new EnumMap<>(VoxelBodyPart.class);
    private final EnumMap<VoxelBodyPart, BitSet> fleshByPart = new EnumMap<>(VoxelBodyPart.class);
    private final EnumMap<VoxelBodyPart, BitSet> skeletonByPart = new EnumMap<>(VoxelBodyPart.class);
    /**
     * One byte per voxel: 0 means unstained, and 1 to 4 are the shades written by bloodShade.
     */
    private final EnumMap<VoxelBodyPart, byte[]> bloodByPart = new EnumMap<>(VoxelBodyPart.class);
    /**
     * Cached result of computeDamaged: applyImpact sets it true on any change, load and
     * restoreGradually recompute it, and reset clears it. Writes made through the returned masks
     * or arrays bypass it.
     */
    private boolean damaged;

    public VoxelDamageState() {
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            this.shellByPart.put(part, part.createFreshShellMask());
            this.fleshByPart.put(part, part.createFreshFleshMask());
            this.skeletonByPart.put(part, part.skeletonMask());
            this.bloodByPart.put(part, new byte[part.voxelCount()]);
        }
        this.damaged = false;
    }

    /**
     * Returns the live mask held in the map, not a copy, so a caller that edits it changes this
     * state directly without touching the damaged flag; blood, skeleton and flesh behave the same
     * way.
     */
    public BitSet shell(VoxelBodyPart part) {
        return this.shellByPart.get(part);
    }

    public byte[] blood(VoxelBodyPart part) {
        return this.bloodByPart.get(part);
    }

    public BitSet skeleton(VoxelBodyPart part) {
        return this.skeletonByPart.get(part);
    }

    public boolean hasDamage() {
        return this.damaged;
    }

    public BitSet flesh(VoxelBodyPart part) {
        return this.fleshByPart.get(part);
    }

    /**
     * Rebuilds every layer exactly as the constructor does by replacing the map entries, so
     * references handed out earlier by the getters no longer reflect this state.
     */
    public void reset() {
        this.shellByPart.clear();
        this.fleshByPart.clear();
        this.skeletonByPart.clear();
        this.bloodByPart.clear();
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            this.shellByPart.put(part, part.createFreshShellMask());
            this.fleshByPart.put(part, part.createFreshFleshMask());
            this.skeletonByPart.put(part, part.skeletonMask());
            this.bloodByPart.put(part, new byte[part.voxelCount()]);
        }
        this.damaged = false;
    }

    /**
     * Treats the hit as a bullet, whose tunnel depth grows with damageAmount through
     * ImpactProfile.bullet.
     */
    public boolean applyImpact(
            VoxelBodyPart part,
            double voxelX,
            double voxelY,
            double voxelZ,
            double stepX,
            double stepY,
            double stepZ,
            VoxelHitResolver.HitMaterial material,
            float damageAmount
    ) {
        return applyImpact(part, voxelX, voxelY, voxelZ, stepX, stepY, stepZ, material, ImpactProfile.bullet(damageAmount));
    }

    /**
     * voxelX/Y/Z is the hit point in the part's voxel space and stepX/Y/Z the travel direction; a
     * near-zero step makes DirectionHint fall back to the nearest face. Returns true if any voxel
     * or blood byte changed.
     */
    public boolean applyImpact(
            VoxelBodyPart part,
            double voxelX,
            double voxelY,
            double voxelZ,
            double stepX,
            double stepY,
            double stepZ,
            VoxelHitResolver.HitMaterial material,
            ImpactProfile profile
    ) {
        DirectionHint hint = DirectionHint.fromImpact(part, voxelX, voxelY, voxelZ, stepX, stepY, stepZ);
        // The blood radius grows 0.04 per point of damage plus the profile bonus; damage 10 with
        // no bonus gives 1.32 + 0.40 = 1.72 before Mth.m_14008_ with 1.10 and 2.65.
        double bloodRadius = Mth.m_14008_(1.32D + (profile.damageAmount * 0.04D) + profile.bloodRadiusBonus, 1.10D, 2.65D);
        boolean changed = false;
        int impactIndex = voxelIndex(part, voxelX, voxelY, voxelZ);

        // Order matters: the struck voxel goes first, then the crater, then the flesh tunnel, so
        // each step sees what the earlier ones removed; blood comes last, so it lands only on
        // voxels that survived.
        changed |= carveImpactedVoxel(part, impactIndex, material, profile);

        if (profile.shellBlastRadius > 0.0D) {
            changed |= carveBlastCrater(part, voxelX, voxelY, voxelZ, hint, profile, impactIndex);
        }

        // Non-short-circuit |= makes every stage run even after an earlier one has reported a
        // change.
        changed |= carveFlesh(part, voxelX, voxelY, voxelZ, hint, impactIndex, material, profile);
        changed |= stainBlood(part, voxelX, voxelY, voxelZ, bloodRadius, hint, profile.damageAmount);

        if (changed) {
            this.damaged = true;
        }

        return changed;
    }

    /**
     * Each part writes three long arrays under its lower-case enum name, with _flesh and _skeleton
     * suffixes; _blood is written only when some byte is non-zero, and load reads a missing _blood
     * entry as all clean.
     */
    public CompoundTag save() {
        CompoundTag root = new CompoundTag();
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            String key = part.name().toLowerCase(Locale.ROOT);
            root.m_128388_(key, shell(part).toLongArray());
            root.m_128388_(key + "_flesh", flesh(part).toLongArray());
            root.m_128388_(key + "_skeleton", skeleton(part).toLongArray());
            byte[] blood = blood(part);
            if (hasBlood(blood)) {
                root.m_128382_(key + "_blood", blood);
            }
        }
        return root;
    }

    /**
     * A null tag yields a fresh, undamaged state, and any key absent from the tag leaves that
     * layer fresh.
     */
    public static VoxelDamageState load(CompoundTag tag) {
        VoxelDamageState state = new VoxelDamageState();
        if (tag == null) {
            return state;
        }
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            String key = part.name().toLowerCase(Locale.ROOT);
            if (tag.m_128441_(key)) {
                BitSet loaded = BitSet.valueOf(tag.m_128467_(key));
                // Intersecting with the fresh mask means loaded data can only remove voxels the
                // part defines; bits beyond the part's shape are dropped.
                BitSet shell = part.createFreshShellMask();
                shell.and(loaded);
                state.shellByPart.put(part, shell);
            }
            if (tag.m_128441_(key + "_flesh")) {
                BitSet loadedFlesh = BitSet.valueOf(tag.m_128467_(key + "_flesh"));
                BitSet flesh = part.createFreshFleshMask();
                flesh.and(loadedFlesh);
                state.fleshByPart.put(part, flesh);
            }
            if (tag.m_128441_(key + "_skeleton")) {
                BitSet loadedSkeleton = BitSet.valueOf(tag.m_128467_(key + "_skeleton"));
                BitSet skeleton = part.skeletonMask();
                skeleton.and(loadedSkeleton);
                state.skeletonByPart.put(part, skeleton);
            }
            if (tag.m_128441_(key + "_blood")) {
                byte[] loadedBlood = tag.m_128463_(key + "_blood");
                // Stored blood is copied into an array of voxelCount bytes: a shorter array leaves
                // the tail unstained and a longer one is cut off.
                byte[] blood = new byte[part.voxelCount()];
                System.arraycopy(loadedBlood, 0, blood, 0, Math.min(loadedBlood.length, blood.length));
                state.bloodByPart.put(part, blood);
            }
        }
        // Recomputed from the loaded layers rather than read from the tag, so the flag always
        // matches them.
        state.damaged = state.computeDamaged();
        return state;
    }

    /**
     * A part counts as damaged if its shell or flesh fails the part's intact test, its skeleton
     * differs from part.skeletonMask(), or any blood byte is non-zero; the first such part ends
     * the scan.
     */
    private boolean computeDamaged() {
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if (!part.isShellIntact(shell(part))
                    || !part.isFleshIntact(flesh(part))
                    || !part.skeletonMask().equals(skeleton(part))
                    || hasBlood(blood(part))) {
                return true;
            }
        }
        return false;
    }

    /**
     * When a voxel is set in more than one mask, the first match wins in the order shell, flesh,
     * skeleton. Indices outside 0..voxelCount-1 report EMPTY instead of throwing.
     */
    public VoxelHitResolver.HitMaterial materialAt(VoxelBodyPart part, int index) {
        if (index < 0 || index >= part.voxelCount()) {
            return VoxelHitResolver.HitMaterial.EMPTY;
        }
        if (shell(part).get(index)) {
            return VoxelHitResolver.HitMaterial.SHELL;
        }
        if (flesh(part).get(index)) {
            return VoxelHitResolver.HitMaterial.FLESH;
        }
        if (skeleton(part).get(index)) {
            return VoxelHitResolver.HitMaterial.SKELETON;
        }
        return VoxelHitResolver.HitMaterial.EMPTY;
    }

    public boolean hasSolidVoxel(VoxelBodyPart part, int index) {
        return materialAt(part, index) != VoxelHitResolver.HitMaterial.EMPTY;
    }

    /**
     * Budgets scale with steps: steps 3 gives 6 blood bytes, 3 flesh voxels, 3 shell voxels and 1
     * skeleton voxel, while steps 1 or 2 restore no skeleton. Each budget is shared across parts
     * in enum order, so earlier parts heal first.
     */
    public boolean restoreGradually(int steps) {
        if (steps <= 0) {
            return false;
        }

        boolean changed = false;
        int bloodBudget = Math.max(1, steps * 2);
        int fleshBudget = Math.max(1, steps);
        int shellBudget = Math.max(1, steps);
        int skeletonBudget = Math.max(0, steps / 3);

        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if (bloodBudget <= 0) {
                break;
            }
            int restored = restoreBlood(part, bloodBudget);
            bloodBudget -= restored;
            changed |= restored > 0;
        }

        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if (fleshBudget <= 0) {
                break;
            }
            int restored = restoreMask(flesh(part), part.createFreshFleshMask(), fleshBudget);
            fleshBudget -= restored;
            changed |= restored > 0;
        }

        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if (shellBudget <= 0) {
                break;
            }
            int restored = restoreMask(shell(part), part.createFreshShellMask(), shellBudget);
            shellBudget -= restored;
            changed |= restored > 0;
        }

        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            if (skeletonBudget <= 0) {
                break;
            }
            int restored = restoreMask(skeleton(part), part.skeletonMask(), skeletonBudget);
            skeletonBudget -= restored;
            changed |= restored > 0;
        }

        // Recomputed only when something changed, so a call with nothing left to heal leaves the
        // flag as it was.
        if (changed) {
            this.damaged = computeDamaged();
        }

        return changed;
    }

    /**
     * Removes the voxel at impactIndex only if it is present in the mask of the reported material.
     * Shell removal also wipes that voxel's blood, and skeleton breaks only when the profile
     * allows it; EMPTY, or a skeleton hit without breakSkeleton, changes nothing.
     */
    private boolean carveImpactedVoxel(
            VoxelBodyPart part,
            int impactIndex,
            VoxelHitResolver.HitMaterial material,
            ImpactProfile profile
    ) {
        if (impactIndex < 0) {
            return false;
        }

        if (material == VoxelHitResolver.HitMaterial.SHELL) {
            BitSet shell = shell(part);
            if (!shell.get(impactIndex)) {
                return false;
            }
            shell.clear(impactIndex);
            blood(part)[impactIndex] = 0;
            return true;
        }

        if (material == VoxelHitResolver.HitMaterial.FLESH) {
            BitSet flesh = flesh(part);
            if (!flesh.get(impactIndex)) {
                return false;
            }
            flesh.clear(impactIndex);
            return true;
        }

        if (material == VoxelHitResolver.HitMaterial.SKELETON && profile.breakSkeleton) {
            BitSet skeleton = skeleton(part);
            if (!skeleton.get(impactIndex)) {
                return false;
            }
            skeleton.clear(impactIndex);
            return true;
        }

        return false;
    }

    /**
     * Picks the remaining shell voxel closest to the hit point, adding 0.15 times its positive
     * offset along the hint so that deeper voxels lose ties. Example: with hint stepX 1,
     * candidates at dx +1 and dx -1 score 1.15 and 1.0, so the second is removed.
     */
    private boolean carveSingleVoxel(
            VoxelBodyPart part,
            double centerX,
            double centerY,
            double centerZ,
            DirectionHint hint
    ) {
        BitSet shell = shell(part);
        byte[] blood = blood(part);
        int bestIndex = -1;
        double bestScore = Double.MAX_VALUE;

        for (int x = 0; x < part.sizeX(); x++) {
            for (int y = 0; y < part.sizeY(); y++) {
                for (int z = 0; z < part.sizeZ(); z++) {
                    int index = part.index(x, y, z);
                    if (!shell.get(index)) {
                        continue;
                    }

                    double dx = x + 0.5D - centerX;
                    double dy = y + 0.5D - centerY;
                    double dz = z + 0.5D - centerZ;
                    double distanceSq = dx * dx + dy * dy + dz * dz;
                    double faceBias = Math.max(0.0D, (dx * hint.stepX) + (dy * hint.stepY) + (dz * hint.stepZ));
                    double score = distanceSq + (faceBias * 0.15D);
                    if (score < bestScore) {
                        bestScore = score;
                        bestIndex = index;
                    }
                }
            }
        }

        // No shell is left in this part, so nothing is carved.
        if (bestIndex == -1) {
            return false;
        }

        shell.clear(bestIndex);
        blood[bestIndex] = 0;
        return true;
    }

    private boolean carveFlesh(
            VoxelBodyPart part,
            double centerX,
            double centerY,
            double centerZ,
            DirectionHint hint,
            int impactIndex,
            VoxelHitResolver.HitMaterial material,
            ImpactProfile profile
    ) {
        BitSet flesh = flesh(part);
        boolean changed = false;
        // The start point is pushed inward along the hint axis, 0.95 voxels for a shell hit and
        // 0.40 for any other material.
        double startBias = material == VoxelHitResolver.HitMaterial.SHELL ? BASE_SHELL_DEPTH : BASE_FLESH_DEPTH;
        double startX = centerX + (hint.stepX * startBias);
        double startY = centerY + (hint.stepY * startBias);
        double startZ = centerZ + (hint.stepZ * startBias);

        // A hit that resolved to empty space still opens the shell: the closest shell voxel is
        // removed before tunnelling.
        if (material == VoxelHitResolver.HitMaterial.EMPTY && impactIndex >= 0) {
            changed |= carveSingleVoxel(part, centerX, centerY, centerZ, hint);
        }

        // A skeleton hit stops the tunnel here, as does a part with no flesh left.
        if (material == VoxelHitResolver.HitMaterial.SKELETON || flesh.isEmpty()) {
            return changed;
        }

        // Remove one flesh voxel per layer, stepping inward along the impact direction.
        double totalDepth = startBias + Math.max(0.0D, profile.additionalDepth);
        // Example: bullet damage 10 on shell gives totalDepth 0.95 + 1.4 = 2.35, and 2.35 / 0.92 ≈
        // 2.55 goes through Mth.m_14167_; the result is held to at least one layer.
        int layers = Math.max(1, Mth.m_14167_((float) (totalDepth / DEPTH_STEP)));
        // A flesh hit runs one layer fewer, still at least one, because carveImpactedVoxel has
        // already cleared a flesh voxel at the impact index.
        if (material == VoxelHitResolver.HitMaterial.FLESH) {
            layers = Math.max(1, layers - 1);
        }

        for (int layer = 0; layer < layers; layer++) {
            double layerBias = layer * DEPTH_STEP;
            // Each layer searches from a point 0.92 voxels deeper. maxDistanceSq is a squared
            // limit, so damage 10 (additionalDepth 1.4) allows 5.8 + 1.96 = 7.76, a reach of about
            // 2.8 voxels.
            int bestIndex = findClosestVoxel(
                    flesh,
                    part,
                    startX + (hint.stepX * layerBias),
                    startY + (hint.stepY * layerBias),
                    startZ + (hint.stepZ * layerBias),
                    hint,
                    0.65D,
                    5.8D + (profile.additionalDepth * 1.4D)
            );

            // A layer with no candidate in range is skipped, not retried, so a tunnel can remove
            // fewer voxels than it has layers.
            if (bestIndex == -1) {
                continue;
            }

            flesh.clear(bestIndex);
            changed = true;
        }

        return changed;
    }

    /**
     * Runs only for profiles with a positive shellBlastRadius. Per-voxel noise from normalizedHash
     * roughens the crater edge and decides flesh removal and blood, so the same salt always yields
     * the same crater.
     */
    private boolean carveBlastCrater(
            VoxelBodyPart part,
            double centerX,
            double centerY,
            double centerZ,
            DirectionHint hint,
            ImpactProfile profile,
            int impactIndex
    ) {
        BitSet shell = shell(part);
        BitSet flesh = flesh(part);
        BitSet skeleton = skeleton(part);
        byte[] blood = blood(part);
        boolean changed = false;
        double radius = profile.shellBlastRadius;
        double radiusSq = radius * radius;
        // additionalDepth is folded into the salt, so profiles of different depth hitting the same
        // point get different noise.
        int salt = impactSalt(centerX + profile.additionalDepth, centerY, centerZ);

        for (int x = 0; x < part.sizeX(); x++) {
            for (int y = 0; y < part.sizeY(); y++) {
                for (int z = 0; z < part.sizeZ(); z++) {
                    int index = part.index(x, y, z);
                    double dx = x + 0.5D - centerX;
                    double dy = y + 0.5D - centerY;
                    double dz = z + 0.5D - centerZ;
                    double inward = (dx * hint.stepX) + (dy * hint.stepY) + (dz * hint.stepZ);
                    // Voxels lying more than 0.55 against the hint direction, on the outer side of
                    // the hit, are left alone.
                    if (inward < -0.55D) {
                        continue;
                    }

                    double raggedNoise = normalizedHash(part, x, y, z, salt) * 0.55D;
                    // X and Z distances are weighted 1.18 and Y 0.92, so the crater reaches
                    // further along Y. With noise from 0 to 0.55, allowedSq runs from 0.70 to 1.25
                    // of radiusSq, an effective radius of about 0.84 to 1.12 times the radius.
                    double warpedSq = (dx * dx * 1.18D) + (dy * dy * 0.92D) + (dz * dz * 1.18D);
                    double allowedSq = radiusSq * (0.70D + raggedNoise);
                    if (warpedSq > allowedSq) {
                        continue;
                    }

                    if (shell.get(index)) {
                        shell.clear(index);
                        blood[index] = 0;
                        changed = true;
                    }

                    // Flesh is eligible only within this depth along the hint, about 0.42 to 0.51
                    // of the radius, unless hollowThrough lets the crater go all the way through.
                    double fleshInwardLimit = radius * (0.42D + (raggedNoise * 0.16D));
                    if (flesh.get(index) && (profile.hollowThrough || inward <= fleshInwardLimit)) {
                        double radialDistance = Math.sqrt(warpedSq);
                        double edgeFactor = 1.0D - Math.min(1.0D, radialDistance / Math.max(0.0001D, radius));
                        double inwardFactor = 1.0D - Math.min(1.0D, Math.max(0.0D, inward) / Math.max(0.0001D, fleshInwardLimit + 0.10D));
                        // The removal chance favours central and shallow voxels: at the centre
                        // with no depth and no noise the raw sum is 0.18 + 0.58 + 0.18 = 0.94,
                        // before Mth.m_14008_ with 0.16 and 0.92. Salt offsets 57, 91 and 131 give
                        // separate noise from the same voxel.
                        double fleshRemoval = Mth.m_14008_(0.18D + (edgeFactor * 0.58D) + (inwardFactor * 0.18D) + (raggedNoise * 0.08D), 0.16D, 0.92D);
                        if (normalizedHash(part, x, y, z, salt + 57) <= fleshRemoval) {
                            flesh.clear(index);
                            changed = true;
                        }
                    }

                    // Bone breaks only in a small core, a warped distance of about 0.28 to 0.35 of
                    // the radius, with depth up to max(0.38, 0.22 × radius) unless hollowThrough,
                    // and only when breakSkeleton is set.
                    double skeletonRadiusSq = radiusSq * (0.08D + (raggedNoise * 0.04D));
                    double skeletonInwardLimit = Math.max(0.38D, radius * 0.22D);
                    if (profile.breakSkeleton && skeleton.get(index) && warpedSq <= skeletonRadiusSq && (profile.hollowThrough || inward <= skeletonInwardLimit)) {
                        skeleton.clear(index);
                        changed = true;
                    }

                    // Surviving solid voxels up to 0.92 of the radius inward may be bloodied;
                    // voxels whose shell is gone get the larger bonus (0.20 versus 0.04) and a
                    // vivid shade.
                    boolean solidRemaining = shell.get(index) || flesh.get(index) || skeleton.get(index);
                    if (solidRemaining && inward <= radius * 0.92D) {
                        double edgeFactor = 1.0D - Math.min(1.0D, Math.sqrt(warpedSq) / Math.max(0.0001D, radius));
                        double exposureBonus = shell.get(index) ? 0.04D : 0.20D;
                        double bloodDensity = Mth.m_14008_(0.34D + (edgeFactor * 0.36D) + exposureBonus + (raggedNoise * 0.10D), 0.28D, 0.97D);
                        if (normalizedHash(part, x, y, z, salt + 91) <= bloodDensity) {
                            changed |= setBloodShade(blood, index, bloodShade(part, x, y, z, salt + 131, !shell.get(index)));
                        }
                    }
                }
            }
        }

        // If the crater changed nothing, falls back to removing the struck voxel as shell, which
        // still does nothing when that shell bit is already clear.
        if (!changed && impactIndex >= 0) {
            changed |= carveImpactedVoxel(part, impactIndex, VoxelHitResolver.HitMaterial.SHELL, profile);
        }

        return changed;
    }

    /**
     * Each coordinate goes through Mth.m_14107_ and Mth.m_14045_ with bounds 0 and size minus one
     * before the part turns it into an index.
     */
    private static int voxelIndex(VoxelBodyPart part, double voxelX, double voxelY, double voxelZ) {
        int x = Mth.m_14045_(Mth.m_14107_(voxelX), 0, part.sizeX() - 1);
        int y = Mth.m_14045_(Mth.m_14107_(voxelY), 0, part.sizeY() - 1);
        int z = Mth.m_14045_(Mth.m_14107_(voxelZ), 0, part.sizeZ() - 1);
        return part.index(x, y, z);
    }

    /**
     * Stains only solid voxels in a spherical shell between innerRadius and bloodRadius, so the
     * wound's centre gets no blood here. With bloodRadius 1.72 the ring runs from 1.00 to 1.72,
     * and innerRadius never drops below 0.78.
     */
    private boolean stainBlood(
            VoxelBodyPart part,
            double centerX,
            double centerY,
            double centerZ,
            double bloodRadius,
            DirectionHint hint,
            float damageAmount
    ) {
        BitSet shell = shell(part);
        BitSet flesh = flesh(part);
        BitSet skeleton = skeleton(part);
        byte[] blood = blood(part);
        boolean changed = false;
        double innerRadius = Math.max(0.78D, bloodRadius - 0.72D);
        double outerRadius = bloodRadius;
        double innerSq = innerRadius * innerRadius;
        double outerSq = outerRadius * outerRadius;
        int salt = impactSalt(centerX, centerY, centerZ);

        for (int x = 0; x < part.sizeX(); x++) {
            for (int y = 0; y < part.sizeY(); y++) {
                for (int z = 0; z < part.sizeZ(); z++) {
                    int index = part.index(x, y, z);
                    boolean shellVoxel = shell.get(index);
                    boolean fleshVoxel = flesh.get(index);
                    boolean skeletonVoxel = skeleton.get(index);
                    if (!shellVoxel && !fleshVoxel && !skeletonVoxel) {
                        continue;
                    }

                    double dx = x + 0.5D - centerX;
                    double dy = y + 0.5D - centerY;
                    double dz = z + 0.5D - centerZ;
                    double distanceSq = dx * dx + dy * dy + dz * dz;
                    if (distanceSq < innerSq || distanceSq > outerSq) {
                        continue;
                    }

                    double inwardDistance = Math.max(0.0D, (dx * hint.stepX) + (dy * hint.stepY) + (dz * hint.stepZ));
                    // Voxels more than 1.10 deep along the hint are skipped, which keeps the stain
                    // near the surface.
                    if (inwardDistance > 1.10D) {
                        continue;
                    }

                    // ringFactor is 1 at the inner edge and 0 at the outer, so density is higher
                    // near the wound. Non-shell voxels start at 0.58 against 0.48 for shell, with
                    // +0.04 for flesh and +0.10 for bone.
                    double ringFactor = 1.0D - ((Math.sqrt(distanceSq) - innerRadius) / Math.max(0.0001D, outerRadius - innerRadius));
                    double density = Mth.m_14008_(
                            (shellVoxel ? 0.48D : 0.58D)
                                    + (ringFactor * 0.40D)
                                    - (inwardDistance * 0.07D)
                                    + (fleshVoxel ? 0.04D : 0.0D)
                                    + (skeletonVoxel ? 0.10D : 0.0D),
                            0.30D,
                            0.96D
                    );
                    // A hash above density means no stain, so density acts as the chance, fixed
                    // for a given impact cell.
                    if (normalizedHash(part, x, y, z, salt) > density) {
                        continue;
                    }

                    changed |= setBloodShade(blood, index, bloodShade(part, x, y, z, salt + 31, !shellVoxel));
                }
            }
        }

        return changed;
    }

    /**
     * Returns true only when the byte actually changes, so restaining a voxel with the same shade
     * does not count as damage.
     */
    private static boolean setBloodShade(byte[] blood, int index, byte shade) {
        if (blood[index] == shade) {
            return false;
        }
        blood[index] = shade;
        return true;
    }

    /**
     * Vivid voxels get shades 2 to 4 and the others 1 to 4; floorMod keeps the variant
     * non-negative for negative hashes. No shade is 0, so a stained voxel always reads as
     * bloodied.
     */
    private static byte bloodShade(VoxelBodyPart part, int x, int y, int z, int salt, boolean vivid) {
        int variant = Math.floorMod(hash(part, x, y, z, salt), vivid ? 3 : 4);
        return (byte) (vivid ? Math.min(4, 2 + variant) : 1 + variant);
    }

    /**
     * Returns the index of the set voxel with the lowest score, or -1 if none is within
     * maxDistanceSq. The score subtracts inwardBias times the depth along the hint, which favours
     * deeper voxels, and voxels more than 0.35 against the hint are excluded.
     */
    private static int findClosestVoxel(
            BitSet mask,
            VoxelBodyPart part,
            double centerX,
            double centerY,
            double centerZ,
            DirectionHint hint,
            double inwardBias,
            double maxDistanceSq
    ) {
        int bestIndex = -1;
        double bestScore = Double.MAX_VALUE;

        for (int x = 0; x < part.sizeX(); x++) {
            for (int y = 0; y < part.sizeY(); y++) {
                for (int z = 0; z < part.sizeZ(); z++) {
                    int index = part.index(x, y, z);
                    if (!mask.get(index)) {
                        continue;
                    }

                    double dx = x + 0.5D - centerX;
                    double dy = y + 0.5D - centerY;
                    double dz = z + 0.5D - centerZ;
                    double distanceSq = dx * dx + dy * dy + dz * dz;
                    if (distanceSq > maxDistanceSq) {
                        continue;
                    }

                    double inwardDistance = (dx * hint.stepX) + (dy * hint.stepY) + (dz * hint.stepZ);
                    if (inwardDistance < -0.35D) {
                        continue;
                    }

                    double score = distanceSq - (inwardDistance * inwardBias);
                    if (score < bestScore) {
                        bestScore = score;
                        bestIndex = index;
                    }
                }
            }
        }

        return bestIndex;
    }

    private static boolean hasBlood(byte[] blood) {
        for (byte shade : blood) {
            if (shade != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Floors each coordinate at a third of a voxel, so impacts in the same third-voxel cell share
     * a salt and a noise pattern; int overflow in the sum wraps.
     */
    private static int impactSalt(double x, double y, double z) {
        int ix = Mth.m_14107_(x * 3.0D);
        int iy = Mth.m_14107_(y * 3.0D);
        int iz = Mth.m_14107_(z * 3.0D);
        return (ix * 7349) + (iy * 9151) + (iz * 1231);
    }

    /**
     * Clears the sign bit and divides by 2^31 − 1, giving a value from 0 to 1 inclusive.
     */
    private static double normalizedHash(VoxelBodyPart part, int x, int y, int z, int salt) {
        return (hash(part, x, y, z, salt) & 0x7fffffff) / 2147483647.0D;
    }

    // Deterministic integer hash giving stable per-voxel noise.
    private static int hash(VoxelBodyPart part, int x, int y, int z, int salt) {
        // Int arithmetic wraps on overflow; the shift-xor and multiply steps spread nearby
        // coordinates into unrelated values.
        int value = (part.ordinal() * 73244475)
                + (x * 734287)
                + (y * 912271)
                + (z * 438289)
                + salt;
        value ^= (value >>> 16);
        value *= 73244475;
        value ^= (value >>> 15);
        return value;
    }

    /**
     * Clears up to limit stained bytes in index order and returns how many it cleared, which the
     * caller subtracts from the shared budget.
     */
    private int restoreBlood(VoxelBodyPart part, int limit) {
        if (limit <= 0) {
            return 0;
        }

        byte[] blood = blood(part);
        int restored = 0;
        for (int index = 0; index < blood.length && restored < limit; index++) {
            if (blood[index] == 0) {
                continue;
            }
            blood[index] = 0;
            restored++;
        }
        return restored;
    }

    /**
     * Walks only the indices set in pristine, in ascending order, and sets those missing from
     * current until limit is reached, so no bit outside pristine is ever added. Returns the number
     * set.
     */
    private static int restoreMask(BitSet current, BitSet pristine, int limit) {
        if (limit <= 0) {
            return 0;
        }

        int restored = 0;
        for (int index = pristine.nextSetBit(0); index >= 0 && restored < limit; index = pristine.nextSetBit(index + 1)) {
            if (current.get(index)) {
                continue;
            }
            current.set(index);
            restored++;
        }
        return restored;
    }

    /**
     * Tuning for one hit: damageAmount feeds the blood radius, additionalDepth lengthens the flesh
     * tunnel, a positive shellBlastRadius enables the crater, hollowThrough lifts the crater's
     * depth limits and breakSkeleton lets bone be removed.
     */
    public record ImpactProfile(
            float damageAmount,
            double additionalDepth,
            double bloodRadiusBonus,
            double shellBlastRadius,
            boolean hollowThrough,
            boolean breakSkeleton
    ) {
        public static ImpactProfile bullet(float damageAmount) {
            // Bullets have no crater and never break bone; negative damage gives zero extra depth.
            return new ImpactProfile(damageAmount, Math.max(0.0D, damageAmount) * BULLET_DEPTH_SCALE, 0.0D, 0.0D, false, false);
        }

        public static ImpactProfile blunt(float damageAmount, double additionalDepth, double bloodRadiusBonus) {
            return new ImpactProfile(damageAmount, Math.max(0.0D, additionalDepth), bloodRadiusBonus, 0.0D, false, false);
        }

        /**
         * The four-argument form leaves breakSkeleton false.
         */
        public static ImpactProfile explosive(float damageAmount, double additionalDepth, double shellBlastRadius, boolean hollowThrough) {
            return explosive(damageAmount, additionalDepth, shellBlastRadius, hollowThrough, false);
        }

        public static ImpactProfile explosive(float damageAmount, double additionalDepth, double shellBlastRadius, boolean hollowThrough, boolean breakSkeleton) {
            // Explosions add 0.48 to the blood radius; a negative depth or radius becomes zero,
            // and a zero radius disables the crater.
            return new ImpactProfile(damageAmount, Math.max(0.0D, additionalDepth), 0.48D, Math.max(0.0D, shellBlastRadius), hollowThrough, breakSkeleton);
        }
    }

    /**
     * A unit vector along a single axis; every inward or depth measure in this class is a dot
     * product with it.
     */
    private record DirectionHint(double stepX, double stepY, double stepZ) {
        static DirectionHint fromImpact(
                VoxelBodyPart part,
                double x,
                double y,
                double z,
                double stepX,
                double stepY,
                double stepZ
        ) {
            // A step with squared length at or below 1.0E-6 counts as no direction, and the entry
            // face is taken from the hit position instead.
            double magnitudeSq = (stepX * stepX) + (stepY * stepY) + (stepZ * stepZ);
            if (magnitudeSq > 1.0E-6D) {
                return dominant(stepX, stepY, stepZ);
            }
            return fromNearestFace(part, x, y, z);
        }

        /**
         * Keeps only the largest axis and its sign, with ties going to X, then Y. Example: (0.3,
         * -0.8, 0.2) gives (0, -1, 0).
         */
        private static DirectionHint dominant(double x, double y, double z) {
            double absX = Math.abs(x);
            double absY = Math.abs(y);
            double absZ = Math.abs(z);
            if (absX >= absY && absX >= absZ) {
                return new DirectionHint(Math.signum(x), 0.0D, 0.0D);
            }
            if (absY >= absZ) {
                return new DirectionHint(0.0D, Math.signum(y), 0.0D);
            }
            return new DirectionHint(0.0D, 0.0D, Math.signum(z));
        }

        /**
         * Measures the hit point's distance to each of the six faces and returns the direction
         * pointing inward from the closest one. Ties keep the earlier face in the order min X, max
         * X, min Y, max Y, min Z, max Z. Example: sizeX 4 and x 3.8 leave 0.2 to the max X face,
         * giving hint (-1, 0, 0).
         */
        static DirectionHint fromNearestFace(VoxelBodyPart part, double x, double y, double z) {
            double minX = x;
            double maxX = part.sizeX() - x;
            double minY = y;
            double maxY = part.sizeY() - y;
            double minZ = z;
            double maxZ = part.sizeZ() - z;

            double min = minX;
            DirectionHint best = new DirectionHint(1.0D, 0.0D, 0.0D);
            if (maxX < min) {
                min = maxX;
                best = new DirectionHint(-1.0D, 0.0D, 0.0D);
            }
            if (minY < min) {
                min = minY;
                best = new DirectionHint(0.0D, 1.0D, 0.0D);
            }
            if (maxY < min) {
                min = maxY;
                best = new DirectionHint(0.0D, -1.0D, 0.0D);
            }
            if (minZ < min) {
                min = minZ;
                best = new DirectionHint(0.0D, 0.0D, 1.0D);
            }
            if (maxZ < min) {
                best = new DirectionHint(0.0D, 0.0D, -1.0D);
            }

            return best;
        }
    }


}
