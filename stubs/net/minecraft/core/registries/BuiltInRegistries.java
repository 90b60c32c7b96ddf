// Stand-in for Minecraft's built-in registries (items, blocks, block entity types, sounds, creative tabs).
package net.minecraft.core.registries;

import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, () -> Items.AIR);
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, () -> Blocks.AIR);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB, null);
    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = Map.of(
        Registries.ITEM, ITEM, Registries.BLOCK, BLOCK, Registries.BLOCK_ENTITY_TYPE, BLOCK_ENTITY_TYPE,
        Registries.SOUND_EVENT, SOUND_EVENT, Registries.CREATIVE_MODE_TAB, CREATIVE_MODE_TAB);

    static {
        Blocks.bootstrap();
        Items.bootstrap();
        SoundEvents.bootstrap();
    }

    private BuiltInRegistries() {}

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = (Registry<T>) BY_KEY.get(key);
        // Only these five registries exist in this stub, so any other key throws here, while
        // Minecraft registers far more.
        if (registry == null) throw new IllegalArgumentException("Unknown registry " + key);
        return registry;
    }
}
