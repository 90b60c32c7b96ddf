// Stand-in for Minecraft's entity renderer dispatcher: keeps camera orientation and shadow flag.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Quaternionf cameraOrientation = new Quaternionf();
    public boolean renderShadow = true;

    public void overrideCameraOrientation(Quaternionf orientation) {
        cameraOrientation = orientation;
    }

    public void setRenderShadow(boolean renderShadow) {
        this.renderShadow = renderShadow;
    }
}
