/*
 * Serializes a VoxelPoseSnapshot two ways: to a network buffer as presence flags and floats, and
 * to NBT as a list of entries named by body part, with each matrix stored as int bits. Both
 * writers walk VoxelBodyPart.values() in enum order, and a null snapshot reads back as null in
 * both formats.
 */
package com.cyrobex.entitydamage.common;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;

public final class VoxelPoseSnapshotCodec {

    private VoxelPoseSnapshotCodec() {
    }

    public static void write(FriendlyByteBuf buffer, VoxelPoseSnapshot snapshot) {
        // The layout is a presence flag, the yaw, then for each part a flag and 16 floats if
        // present; with N parts a full snapshot takes 5 + 65N bytes, and the reader must mirror
        // this order and part count exactly.
        buffer.writeBoolean(snapshot != null);
        if (snapshot == null) {
            return;
        }

        buffer.writeFloat(snapshot.bodyYawDegrees());
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelPoseSnapshot.PartData partData = snapshot.part(part);
            buffer.writeBoolean(partData != null);
            if (partData == null) {
                continue;
            }

            float[] matrix = partData.matrixCopy();
            for (float value : matrix) {
                buffer.writeFloat(value);
            }
        }
    }

    public static VoxelPoseSnapshot read(FriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return null;
        }

        float bodyYawDegrees = buffer.readFloat();
        VoxelPoseSnapshot.PartData[] parts = new VoxelPoseSnapshot.PartData[VoxelBodyPart.values().length];
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            // A part whose flag is false keeps a null slot.
            if (!buffer.readBoolean()) {
                continue;
            }

            float[] matrix = new float[16];
            for (int i = 0; i < matrix.length; ++i) {
                matrix[i] = buffer.readFloat();
            }
            parts[part.ordinal()] = new VoxelPoseSnapshot.PartData(matrix);
        }
        return new VoxelPoseSnapshot(bodyYawDegrees, parts);
    }

    public static CompoundTag save(VoxelPoseSnapshot snapshot) {
        CompoundTag root = new CompoundTag();
        if (snapshot == null) {
            // A null snapshot saves as an empty compound, which load turns back into null because
            // it has no Matrices entry.
            return root;
        }

        root.m_128350_("BodyYaw", snapshot.bodyYawDegrees());
        ListTag matrices = new ListTag();
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelPoseSnapshot.PartData partData = snapshot.part(part);
            CompoundTag entry = new CompoundTag();
            // Entries are tagged with the enum name, so they do not depend on list position; when
            // loading, a name with no matching constant makes valueOf throw.
            entry.m_128359_("Part", part.name());
            // A part with no data gets an entry with no Matrix key, and load skips that entry.
            if (partData != null) {
                float[] matrix = partData.matrixCopy();
                // Floats are stored as raw int bits so they round-trip exactly.
                int[] raw = new int[matrix.length];
                for (int i = 0; i < matrix.length; ++i) {
                    raw[i] = Float.floatToIntBits(matrix[i]);
                }
                entry.m_128385_("Matrix", raw);
            }
            matrices.add(entry);
        }
        root.m_128365_("Matrices", matrices);
        return root;
    }

    public static VoxelPoseSnapshot load(CompoundTag root) {
        // A null root, or one that fails the Matrices check, loads as null.
        if (root == null || !root.m_128425_("Matrices", 9)) {
            return null;
        }

        float bodyYawDegrees = root.m_128457_("BodyYaw");
        VoxelPoseSnapshot.PartData[] parts = new VoxelPoseSnapshot.PartData[VoxelBodyPart.values().length];
        ListTag matrices = root.m_128437_("Matrices", 10);
        for (int i = 0; i < matrices.size(); ++i) {
            CompoundTag entry = matrices.m_128728_(i);
            // Entries with no Part or no Matrix are skipped, which leaves that part's slot null.
            if (!entry.m_128441_("Part") || !entry.m_128425_("Matrix", 11)) {
                continue;
            }

            VoxelBodyPart part = VoxelBodyPart.valueOf(entry.m_128461_("Part"));
            int[] raw = entry.m_128465_("Matrix");
            // A matrix of the wrong length is skipped here, before PartData's constructor would
            // throw on it.
            if (raw.length != 16) {
                continue;
            }

            float[] matrix = new float[16];
            for (int j = 0; j < raw.length; ++j) {
                matrix[j] = Float.intBitsToFloat(raw[j]);
            }
            // If the list holds two entries for the same part, the later one overwrites the
            // earlier one.
            parts[part.ordinal()] = new VoxelPoseSnapshot.PartData(matrix);
        }
        return new VoxelPoseSnapshot(bodyYawDegrees, parts);
    }
}
