// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType renderType);

    /** immediateWithBuffers: the fixed types keep builders of their own, the others share the one builder. */
    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixedBuffers, BufferBuilder builder) {
        return new BufferSource(builder, fixedBuffers);
    }

    /**
     * Fetching a render type other than the last one ends the last one's batch unless it is fixed, and the shared
     * builder then builds for the new type. No GPU: ending a batch draws it, adding its vertices to DRAWN.
     */
    class BufferSource implements MultiBufferSource {
        /** Internal: vertices drawn per render type (the client clears it at the start of each frame). */
        public static final Map<RenderType, Integer> DRAWN = new LinkedHashMap<>();

        private final BufferBuilder builder;
        private final Map<RenderType, BufferBuilder> fixedBuffers;
        private final Map<BufferBuilder, RenderType> begun = new HashMap<>();
        private RenderType lastType;

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.builder = builder;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            BufferBuilder target = fixedBuffers.getOrDefault(renderType, builder);
            if (!renderType.equals(lastType)) {
                if (lastType != null && !fixedBuffers.containsKey(lastType)) {
                    endBatch(lastType);
                }
                if (!begun.containsKey(target)) {
                    target.takeVertices();
                    begun.put(target, renderType);
                }
                lastType = renderType;
            }
            return target;
        }

        /** endBatch: draws every batch begun. */
        public void m_109911_() {
            if (lastType != null) {
                endBatch(lastType);
            }
            for (RenderType type : fixedBuffers.keySet()) {
                endBatch(type);
            }
        }

        private void endBatch(RenderType renderType) {
            BufferBuilder target = fixedBuffers.getOrDefault(renderType, builder);
            RenderType batchType = begun.remove(target);
            int vertices = target.takeVertices();
            if (batchType != null && vertices > 0) {
                DRAWN.merge(batchType, vertices, Integer::sum);
            }
            if (renderType.equals(lastType)) {
                lastType = null;
            }
        }
    }
}
