// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of transforms: each entry holds the position matrix and the matching normal matrix. */
public class PoseStack {
    private final Deque<PoseStack.Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        this.poses.addLast(new PoseStack.Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85836_() {
        PoseStack.Pose top = this.poses.getLast();
        this.poses.addLast(new PoseStack.Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void m_85849_() {
        this.poses.removeLast();
    }

    public PoseStack.Pose m_85850_() {
        return this.poses.getLast();
    }

    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    public void m_252880_(float x, float y, float z) {
        this.poses.getLast().pose.translate(x, y, z);
    }

    public void m_85841_(float x, float y, float z) {
        PoseStack.Pose top = this.poses.getLast();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            // a uniform scale only flips normals when negative
            if (x < 0.0F) {
                top.normal.scale(-1.0F);
            }
        } else {
            top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    public void m_252781_(Quaternionf rotation) {
        PoseStack.Pose top = this.poses.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    /**
     * Unlike Minecraft 1.20.1, whose mulPoseMatrix multiplies only the position matrix, this stub
     * also multiplies the normal matrix by the inverse transpose of the 3x3 part, and skips that
     * when its determinant is near zero.
     */
    public void m_252931_(Matrix4f matrix) {
        PoseStack.Pose top = this.poses.getLast();
        top.pose.mul(matrix);
        Matrix3f linear = new Matrix3f(matrix);
        if (Math.abs(linear.determinant()) > 1.0E-12F) {
            top.normal.mul(linear.invert().transpose());
        }
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() {
            return this.pose;
        }

        public Matrix3f m_252943_() {
            return this.normal;
        }
    }
}
