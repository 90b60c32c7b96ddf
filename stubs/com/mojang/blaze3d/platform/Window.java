// Stand-in for Minecraft's game window: fixed size, and a hidden GLFW window (null platform) for its handle.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class Window {
    private final int width;
    private final int height;
    private final int guiScale;
    private long handle;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    // Created on first use so runs that never ask for the handle never load GLFW's native library.
    public long getWindow() {
        if (handle == 0L) {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW init failed");
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            handle = GLFW.glfwCreateWindow(width, height, "Minecraft", 0L, 0L);
            if (handle == 0L) throw new IllegalStateException("GLFW window creation failed");
        }
        return handle;
    }

    public int getGuiScaledWidth() {
        // Rounds down; Minecraft rounds a fractional scaled size up.
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
