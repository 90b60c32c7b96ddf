// Stand-in for Mojang's vertex sink: receives nothing, since nothing is drawn.
package com.mojang.blaze3d.vertex;

/**
 * Has no methods, unlike Minecraft's vertex sink.
 */
public interface VertexConsumer {
}
