// Stand-in for Minecraft's per-layer vertex buffers: hands out sinks that keep nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer NONE = new VertexConsumer() {};

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return NONE;
        }

        public void endBatch(RenderType type) {}
    }
}
