/*
 * Registers a single creative tab that shows every block ModBlocks registers, followed by the
 * arcade coin and coin case. The icon and displayItems lambdas only run when the tab is built or
 * opened. By that point ModBlocks.register and the ModItems registration must have assigned their
 * lateinit suppliers, or reading them throws.
 */
package com.talvario.cobblemonminigames.registry

import dev.architectury.registry.registries.DeferredRegister
import dev.architectury.registry.registries.RegistrySupplier
import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.ItemStack

object ModItemGroups {
    val CREATIVE_TABS: DeferredRegister<CreativeModeTab> =
        DeferredRegister.create("cobblemonminigames", Registries.CREATIVE_MODE_TAB)

    lateinit var ARCADE_ITEMS_GROUP: RegistrySupplier<CreativeModeTab>

    fun register() {
        ARCADE_ITEMS_GROUP = CREATIVE_TABS.register("arcade_items") {
            CreativeModeTab.builder(null, -1)
                .icon { ItemStack(ModBlocks.ARCADE_BLOCK.get()) }
                .title(Component.translatable("itemgroup.cobblemonminigames.arcade_items"))
                .displayItems { _, output ->
                    output.accept(ModBlocks.ARCADE_BLOCK.get())
                    // Both maps are LinkedHashMaps, so these entries appear in registration order,
                    // and the gacha list always follows in basic, great, ultra, master order.
                    ModBlocks.dedicatedMachines.values.forEach { output.accept(it.get()) }
                    ModBlocks.registeredGachaMachines().forEach { output.accept(it) }
                    ModBlocks.pinballMachines.values.forEach { output.accept(it.get()) }
                    output.accept(ModItems.ARCADE_COIN.get())
                    output.accept(ModItems.ARCADE_COIN_CASE.get())
                }
                .build()
        }

        CREATIVE_TABS.register()
    }
}
