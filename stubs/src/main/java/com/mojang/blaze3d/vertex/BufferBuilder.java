// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** No GPU: a builder counts the vertices finished in it; its buffer source says which render type they are drawn as. */
public class BufferBuilder implements VertexConsumer {
    private static int written;
    private int vertices;

    public BufferBuilder(int capacity) {
    }

    /** Internal: vertices finished in any builder so far. */
    public static int written() {
        return written;
    }

    /** Internal: the vertices finished since the last call (a batch drawn, or a new one begun). */
    public int takeVertices() {
        int taken = this.vertices;
        this.vertices = 0;
        return taken;
    }

    /**
     * Elements are dropped here and only m_5752_ counts. Minecraft's builder writes them to its
     * buffer.
     */
    @Override
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_86008_(int overlay) {
        return this;
    }

    @Override
    public VertexConsumer m_85969_(int light) {
        return this;
    }

    @Override
    public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        this.vertices++;
        written++;
    }
}
