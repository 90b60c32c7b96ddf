// Stand-in for Minecraft's vanilla blocks the mod names (registered under minecraft:).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    /**
     * Only air is defined, unlike Minecraft's full vanilla block list.
     */
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air()));

    private Blocks() {}

    public static void bootstrap() {}

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }
}
