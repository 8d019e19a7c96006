// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** No GPU: the buffer source of a frame counts the finished vertices per render type. */
public final class CountingBufferSource implements MultiBufferSource {
    private final Map<RenderType, Counter> buffers = new LinkedHashMap<>();
    private int total;

    @Override
    public VertexConsumer m_6299_(RenderType renderType) {
        return buffers.computeIfAbsent(renderType, ignored -> new Counter());
    }

    /** Vertices finished so far, per render type (only types that got at least one vertex). */
    public Map<RenderType, Integer> vertices() {
        Map<RenderType, Integer> out = new LinkedHashMap<>();
        buffers.forEach((type, counter) -> {
            if (counter.count > 0) {
                out.put(type, counter.count);
            }
        });
        return out;
    }

    public int totalVertices() {
        return total;
    }

    private final class Counter implements VertexConsumer {
        private int count;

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
            count++;
            total++;
        }
    }
}
