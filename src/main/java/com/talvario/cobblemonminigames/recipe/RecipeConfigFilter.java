/*
 * Removes crafting recipes whose config switch is off from a RecipeManager. Each controlled recipe
 * id maps to a BooleanSupplier that reads DefaultConfig when it is called, so the config value in
 * effect is the one read at the time apply runs. The arcade coin recipes share one switch. Pinball
 * tables and dedicated arcade machines each get an entry keyed by their block id.
 */
package com.talvario.cobblemonminigames.recipe;

import com.talvario.cobblemonminigames.arcade.machine.DedicatedArcadeMachine;
import com.talvario.cobblemonminigames.config.DefaultConfig;
import com.talvario.cobblemonminigames.games.pinball.PinballTable;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

/** Removes disabled config-controlled crafting recipes. */
public final class RecipeConfigFilter {
    /**
     * Both coin recipes are checked first and follow the single getArcadeCoinCrafting switch.
     */
    private static final List<ResourceLocation> ARCADE_COIN_RECIPES = List.of(
        ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "arcade_coin"),
        ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "arcade_coin_from_pouch")
    );

    private static final java.util.Map<ResourceLocation, BooleanSupplier> MACHINE_RECIPE_SETTINGS = machineSettings();

    private static java.util.Map<ResourceLocation, BooleanSupplier> machineSettings() {
        // Map.of is copied into a HashMap so the loops below can add entries; a pinball table or
        // machine whose block id repeats an earlier key replaces that entry.
        java.util.Map<ResourceLocation, BooleanSupplier> settings = new java.util.HashMap<>(java.util.Map.of(
            machineRecipe("arcade_block"), () -> DefaultConfig.INSTANCE.getArcadeMachineCrafting(),
            machineRecipe("basic_gacha_machine"), () -> DefaultConfig.INSTANCE.getBasicGachaMachineCrafting(),
            machineRecipe("great_gacha_machine"), () -> DefaultConfig.INSTANCE.getGreatGachaMachineCrafting(),
            machineRecipe("ultra_gacha_machine"), () -> DefaultConfig.INSTANCE.getUltraGachaMachineCrafting(),
            machineRecipe("master_gacha_machine"), () -> DefaultConfig.INSTANCE.getMasterGachaMachineCrafting()
        ));
        for (PinballTable table : PinballTable.values()) {
            settings.put(machineRecipe(table.getBlockId()), () -> DefaultConfig.INSTANCE.isMachineCraftingEnabled(table.getRecipeConfigKey()));
        }
        for (DedicatedArcadeMachine machine : DedicatedArcadeMachine.values()) {
            settings.put(machineRecipe(machine.getBlockId()), () -> DefaultConfig.INSTANCE.isMachineCraftingEnabled(machine.getRecipeConfigKey()));
        }
        // The returned map cannot be modified.
        return java.util.Map.copyOf(settings);
    }

    private RecipeConfigFilter() {
    }

    public static void apply(RecipeManager manager) {
        // Filtering the stream keeps the surviving recipes in their original order.
        List<RecipeHolder<?>> recipes = manager.getRecipes().stream()
            .filter(RecipeConfigFilter::isEnabled)
            .toList();
        manager.replaceRecipes(recipes);
    }

    private static boolean isEnabled(RecipeHolder<?> recipe) {
        ResourceLocation id = recipe.id();
        if (ARCADE_COIN_RECIPES.contains(id)) {
            return DefaultConfig.INSTANCE.getArcadeCoinCrafting();
        }
        BooleanSupplier setting = MACHINE_RECIPE_SETTINGS.get(id);
        // Ids in neither table are kept: a recipe with no entry gets null here and passes.
        return setting == null || setting.getAsBoolean();
    }

    private static ResourceLocation machineRecipe(String path) {
        return ResourceLocation.fromNamespaceAndPath("cobblemonminigames", path);
    }
}
