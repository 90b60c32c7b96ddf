// Stand-in for Mojang's render state: keeps blend and shader colour, draws nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    public static boolean blend;
    public static final float[] shaderColor = {1f, 1f, 1f, 1f};

    private RenderSystem() {}

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    /**
     * Empty here; Minecraft's uploads the model-view matrix to the active shader.
     */
    public static void applyModelViewMatrix() {}
}
