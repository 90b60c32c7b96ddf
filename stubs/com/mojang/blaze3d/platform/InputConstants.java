// Stand-in for Mojang's input constants: GLFW key codes.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;

    private InputConstants() {}
}
