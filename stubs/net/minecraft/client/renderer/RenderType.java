// Stand-in for Minecraft's render layer types: a named layer.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/**
 * Each call returns a new instance that is not equal to the others, while Minecraft hands out
 * shared ones.
 */
public class RenderType {
    public final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType cutout() {
        return new RenderType("cutout");
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return new RenderType("entity_translucent_emissive:" + texture);
    }

    @Override
    public String toString() {
        return name;
    }
}
