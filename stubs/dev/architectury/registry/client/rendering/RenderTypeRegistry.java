// Stand-in for Architectury's render layer registry: assigning blocks a render layer.
package dev.architectury.registry.client.rendering;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.Block;

public final class RenderTypeRegistry {
    private RenderTypeRegistry() {
    }

    /**
     * Does nothing; Architectury sets the render layer of the blocks.
     */
    public static void register(RenderType type, Block... blocks) {
    }
}
