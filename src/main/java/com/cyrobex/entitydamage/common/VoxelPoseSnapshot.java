/*
 * Holds an immutable pose, made of a body yaw and one 4x4 transform matrix per body part indexed
 * by the enum ordinal, and blends two poses for a partial tick. Blending breaks each matrix into a
 * translation, a rotation quaternion and one uniform scale, then lerps or slerps them and rebuilds
 * the matrix with a (-s, -s, s) scale. The arrays are copied on construction and on access, so
 * callers cannot change a snapshot's stored data.
 */
package com.cyrobex.entitydamage.common;

import java.util.Arrays;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class VoxelPoseSnapshot {

    private final float bodyYawDegrees;
    private final PartData[] parts;

    public VoxelPoseSnapshot(float bodyYawDegrees, PartData[] parts) {
        this.bodyYawDegrees = bodyYawDegrees;
        // copyOf pads with null or truncates to the number of body parts, so part() can index by
        // any ordinal; a null slot means the pose has no data for that part.
        this.parts = Arrays.copyOf(parts, VoxelBodyPart.values().length);
    }

    public float bodyYawDegrees() {
        return bodyYawDegrees;
    }

    public PartData part(VoxelBodyPart part) {
        return parts[part.ordinal()];
    }

    public PartData[] partsCopy() {
        return Arrays.copyOf(parts, parts.length);
    }

    public static VoxelPoseSnapshot interpolate(VoxelPoseSnapshot previous, VoxelPoseSnapshot current, float partialTick) {
        // If either snapshot is null the other is returned unblended, and two nulls give null.
        if (current == null) {
            return previous;
        }
        if (previous == null) {
            return current;
        }

        // The partial tick is clamped, so for example 1.4 becomes 1 and yields the current pose
        // exactly.
        float alpha = Math.max(0.0F, Math.min(1.0F, partialTick));
        PartData[] blendedParts = new PartData[VoxelBodyPart.values().length];
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            // A part missing on one side takes the other side's data without blending.
            blendedParts[part.ordinal()] = PartData.interpolate(previous.part(part), current.part(part), alpha);
        }
        return new VoxelPoseSnapshot(lerpAngle(previous.bodyYawDegrees, current.bodyYawDegrees, alpha), blendedParts);
    }

    // Interpolates along the shorter arc between two angles in degrees.
    private static float lerpAngle(float start, float end, float alpha) {
        float delta = end - start;
        while (delta < -180.0F) {
            delta += 360.0F;
        }
        while (delta >= 180.0F) {
            delta -= 360.0F;
        }
        // Example: from 170 to -170 at alpha 0.5, the delta of -340 becomes +20, giving 180 rather
        // than 0; the result itself is not wrapped.
        return start + delta * alpha;
    }

    public static final class PartData {
        private final float[] matrix;

        public PartData(float[] matrix) {
            if (matrix.length != 16) {
                throw new IllegalArgumentException("Expected 16 matrix values");
            }
            this.matrix = Arrays.copyOf(matrix, 16);
        }

        public float[] matrixCopy() {
            return Arrays.copyOf(matrix, matrix.length);
        }

        public TransformData transform() {
            // Returns fresh copies, so callers cannot change the decomposed values.
            InterpolatedTransform transform = InterpolatedTransform.fromMatrix(matrix);
            return new TransformData(new Vector3f(transform.translation), new Quaternionf(transform.rotation), transform.scale);
        }

        private static PartData interpolate(PartData previous, PartData current, float alpha) {
            if (current == null) {
                return previous;
            }
            if (previous == null) {
                return current;
            }

            InterpolatedTransform previousTransform = InterpolatedTransform.fromMatrix(previous.matrix);
            InterpolatedTransform currentTransform = InterpolatedTransform.fromMatrix(current.matrix);

            Vector3f translation = new Vector3f(previousTransform.translation).lerp(currentTransform.translation, alpha);
            Quaternionf rotation = new Quaternionf(previousTransform.rotation).slerp(currentTransform.rotation, alpha);
            // A uniform scale blends linearly; any non-uniform scale was already averaged away by
            // fromMatrix.
            float scale = previousTransform.scale + (currentTransform.scale - previousTransform.scale) * alpha;

            Matrix4f blended = new Matrix4f()
                    .translation(translation)
                    .rotate(rotation)
                    .scale(-scale, -scale, scale);

            float[] values = new float[16];
            // get writes in JOML's column-major order, the same order that set reads in
            // fromMatrix.
            blended.get(values);
            return new PartData(values);
        }

        public record TransformData(Vector3f translation, Quaternionf rotation, float scale) {
        }

        private record InterpolatedTransform(Vector3f translation, Quaternionf rotation, float scale) {
            private static InterpolatedTransform fromMatrix(float[] matrixValues) {
                Matrix4f matrix = new Matrix4f().set(matrixValues);
                Vector3f translation = matrix.getTranslation(new Vector3f());

                // m00, m01 and m02 form JOML's first column, so rawX is the matrix image of the X
                // axis, and its length is that axis's scale.
                Vector3f rawX = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02());
                Vector3f rawY = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12());
                Vector3f rawZ = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22());
                float scaleX = rawX.length();
                float scaleY = rawY.length();
                float scaleZ = rawZ.length();
                // The three column lengths are averaged and floored at 1.0E-5; for example,
                // lengths 1, 2 and 3 give a scale of 2.
                float scale = Math.max(1.0E-5F, (scaleX + scaleY + scaleZ) / 3.0F);

                // X and Y axes are flipped back to undo the (-s, -s, s) scale used when composing.
                Vector3f rotX = scaleX > 1.0E-5F ? rawX.normalize(new Vector3f()).negate() : new Vector3f(1.0F, 0.0F, 0.0F);
                Vector3f rotY = scaleY > 1.0E-5F ? rawY.normalize(new Vector3f()).negate() : new Vector3f(0.0F, 1.0F, 0.0F);
                // A column of near-zero length is replaced by its unit axis, so the rotation stays
                // defined.
                Vector3f rotZ = scaleZ > 1.0E-5F ? rawZ.normalize(new Vector3f()) : new Vector3f(0.0F, 0.0F, 1.0F);

                Matrix3f rotationMatrix = new Matrix3f(
                        rotX.x, rotX.y, rotX.z,
                        rotY.x, rotY.y, rotY.z,
                        rotZ.x, rotZ.y, rotZ.z
                );

                // setFromNormalized expects unit columns, and the normalize afterward keeps the
                // quaternion unit length for slerp.
                Quaternionf rotation = new Quaternionf()
                        .setFromNormalized(rotationMatrix)
                        .normalize();

                return new InterpolatedTransform(translation, rotation, scale);
            }
        }
    }
}
