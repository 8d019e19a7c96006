// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A model part: a pivot (model pixels), a rotation (radians, applied Z then Y then X) and boxes. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    /** visible */
    public boolean f_104207_ = true;
    private final List<Cube> cubes = new ArrayList<>();

    /** A part at the given pivot with one box (min corner and size in pixels, grown by inflate), texture offset u, v. */
    public static ModelPart box(float pivotX, float pivotY, float pivotZ, int texU, int texV,
                                float minX, float minY, float minZ, float sizeX, float sizeY, float sizeZ, float inflate) {
        ModelPart part = new ModelPart();
        part.setPos(pivotX, pivotY, pivotZ);
        part.cubes.add(new Cube(texU, texV, minX, minY, minZ, sizeX, sizeY, sizeZ, inflate, 64.0F, 64.0F));
        return part;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    /** Copies pivot and rotation (not visibility). */
    public void copyFrom(ModelPart other) {
        setPos(other.x, other.y, other.z);
        setRotation(other.xRot, other.yRot, other.zRot);
    }

    /** translateAndRotate: moves the pose to this part's pivot (pixels to blocks) and applies its rotation. */
    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }

    /** Emits this part's boxes (6 faces x 4 vertices each), when visible. */
    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        if (!f_104207_) {
            return;
        }
        poseStack.m_85836_();
        m_104299_(poseStack);
        for (Cube cube : cubes) {
            cube.emit(poseStack.m_85850_(), consumer, light, overlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    /** An axis-aligned box in model pixels with the usual box texture unwrap. */
    public static final class Cube {
        private final float minX, minY, minZ, maxX, maxY, maxZ;
        private final float[][] faces;

        Cube(int texU, int texV, float x, float y, float z, float w, float h, float d, float inflate, float texW, float texH) {
            minX = (x - inflate) / 16.0F;
            minY = (y - inflate) / 16.0F;
            minZ = (z - inflate) / 16.0F;
            maxX = (x + w + inflate) / 16.0F;
            maxY = (y + h + inflate) / 16.0F;
            maxZ = (z + d + inflate) / 16.0F;
            float u0 = texU, u1 = texU + d, u2 = texU + d + w, u3 = texU + d + w + w, u4 = texU + d + w + d, u5 = texU + d + w + d + w;
            float v0 = texV, v1 = texV + d, v2 = texV + d + h;
            // per face: normal xyz, then u/v rectangle (in texture pixels, divided below)
            faces = new float[][] {
                    {0, -1, 0, u1, v0, u2, v1}, // down
                    {0, 1, 0, u2, v0, u3, v1},  // up
                    {-1, 0, 0, u0, v1, u1, v2}, // west
                    {0, 0, -1, u1, v1, u2, v2}, // north
                    {1, 0, 0, u2, v1, u4, v2},  // east
                    {0, 0, 1, u4, v1, u5, v2}   // south
            };
            for (float[] f : faces) {
                f[3] /= texW;
                f[5] /= texW;
                f[4] /= texH;
                f[6] /= texH;
            }
        }

        void emit(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
            Matrix4f matrix = pose.m_252922_();
            Matrix3f normal = pose.m_252943_();
            for (float[] f : faces) {
                Vector3f[] corners = corners((int) f[0], (int) f[1], (int) f[2]);
                float[][] uv = {{f[5], f[4]}, {f[3], f[4]}, {f[3], f[6]}, {f[5], f[6]}};
                for (int i = 0; i < 4; i++) {
                    consumer.m_252986_(matrix, corners[i].x, corners[i].y, corners[i].z)
                            .m_85950_(r, g, b, a)
                            .m_7421_(uv[i][0], uv[i][1])
                            .m_86008_(overlay)
                            .m_85969_(light)
                            .m_252939_(normal, f[0], f[1], f[2])
                            .m_5752_();
                }
            }
        }

        private Vector3f[] corners(int nx, int ny, int nz) {
            if (ny != 0) {
                float yy = ny < 0 ? minY : maxY;
                return new Vector3f[] {new Vector3f(maxX, yy, minZ), new Vector3f(minX, yy, minZ), new Vector3f(minX, yy, maxZ), new Vector3f(maxX, yy, maxZ)};
            }
            if (nx != 0) {
                float xx = nx < 0 ? minX : maxX;
                return new Vector3f[] {new Vector3f(xx, minY, maxZ), new Vector3f(xx, minY, minZ), new Vector3f(xx, maxY, minZ), new Vector3f(xx, maxY, maxZ)};
            }
            float zz = nz < 0 ? minZ : maxZ;
            return new Vector3f[] {new Vector3f(maxX, minY, zz), new Vector3f(minX, minY, zz), new Vector3f(minX, maxY, zz), new Vector3f(maxX, maxY, zz)};
        }
    }
}
