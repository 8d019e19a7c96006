// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Receives vertices element by element, each vertex finished by endVertex (m_5752_).
 * Position and normal come in two forms that delegate to each other: an implementation overrides at least one
 * of vertex(double x3) / m_252986_(Matrix4f, float x3), and one of normal(float x3) / m_252939_(Matrix3f, float x3).
 */
public interface VertexConsumer {
    /** Position of a new vertex, already in the buffer's space. */
    default VertexConsumer vertex(double x, double y, double z) {
        return m_252986_(new Matrix4f(), (float) x, (float) y, (float) z);
    }

    /** Position transformed by the pose matrix. */
    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        Vector4f position = pose.transform(new Vector4f(x, y, z, 1.0F));
        return vertex(position.x(), position.y(), position.z());
    }

    VertexConsumer m_85950_(float red, float green, float blue, float alpha);

    VertexConsumer m_7421_(float u, float v);

    VertexConsumer m_86008_(int overlay);

    VertexConsumer m_85969_(int packedLight);

    /** Normal of the vertex, already in the buffer's space. */
    default VertexConsumer normal(float x, float y, float z) {
        return m_252939_(new Matrix3f(), x, y, z);
    }

    /** Normal transformed by the normal matrix. */
    default VertexConsumer m_252939_(Matrix3f normalMatrix, float x, float y, float z) {
        Vector3f normal = normalMatrix.transform(new Vector3f(x, y, z));
        return normal(normal.x(), normal.y(), normal.z());
    }

    void m_5752_();
}
