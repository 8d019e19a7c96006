// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Receives vertices element by element, each vertex finished by endVertex (m_5752_). */
public interface VertexConsumer {
    /** Position transformed by the pose matrix. */
    VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z);

    VertexConsumer m_85950_(float red, float green, float blue, float alpha);

    VertexConsumer m_7421_(float u, float v);

    VertexConsumer m_86008_(int overlay);

    VertexConsumer m_85969_(int packedLight);

    /** Normal transformed by the normal matrix. */
    VertexConsumer m_252939_(Matrix3f normalMatrix, float x, float y, float z);

    void m_5752_();
}
