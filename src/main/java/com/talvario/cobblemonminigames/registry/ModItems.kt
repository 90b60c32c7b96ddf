/*
 * Registers the mod's items through a deferred item register: two coin items are built directly,
 * and each block supplier from ModBlocks gets a plain BlockItem. register() fills the lateinit
 * handles before calling ITEMS.register(). The pinball and dedicated machines get block items too,
 * but no handle is kept for them.
 */
package com.talvario.cobblemonminigames.registry

import com.talvario.cobblemonminigames.arcade.economy.ArcadeCoinCaseItem
import com.talvario.cobblemonminigames.arcade.economy.ArcadeCoinItem
import dev.architectury.registry.registries.DeferredRegister
import dev.architectury.registry.registries.RegistrySupplier
import net.minecraft.core.registries.Registries
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Block

/**
 * Item registration entry point.
 */
object ModItems {

    val ITEMS: DeferredRegister<Item> = DeferredRegister.create("cobblemonminigames", Registries.ITEM)

    /**
     * Reading any of these before register() runs throws UninitializedPropertyAccessException.
     */
    lateinit var ARCADE_COIN: RegistrySupplier<Item>
    lateinit var ARCADE_COIN_CASE: RegistrySupplier<Item>
    lateinit var ARCADE_BLOCK_ITEM: RegistrySupplier<BlockItem>
    lateinit var BASIC_GACHA_MACHINE_ITEM: RegistrySupplier<BlockItem>
    lateinit var GREAT_GACHA_MACHINE_ITEM: RegistrySupplier<BlockItem>
    lateinit var ULTRA_GACHA_MACHINE_ITEM: RegistrySupplier<BlockItem>
    lateinit var MASTER_GACHA_MACHINE_ITEM: RegistrySupplier<BlockItem>

    fun register() {
        ARCADE_COIN = ITEMS.register("arcade_coin") { ArcadeCoinItem(Item.Properties()) }
        ARCADE_COIN_CASE = ITEMS.register("arcade_coin_case") {
            // stacksTo(1) makes every coin case take a whole inventory slot.
            ArcadeCoinCaseItem(Item.Properties().stacksTo(1))
        }

        ARCADE_BLOCK_ITEM = registerBlockItem("arcade_block", ModBlocks.ARCADE_BLOCK)
        BASIC_GACHA_MACHINE_ITEM = registerBlockItem("basic_gacha_machine", ModBlocks.BASIC_GACHA_MACHINE)
        GREAT_GACHA_MACHINE_ITEM = registerBlockItem("great_gacha_machine", ModBlocks.GREAT_GACHA_MACHINE)
        ULTRA_GACHA_MACHINE_ITEM = registerBlockItem("ultra_gacha_machine", ModBlocks.ULTRA_GACHA_MACHINE)
        MASTER_GACHA_MACHINE_ITEM = registerBlockItem("master_gacha_machine", ModBlocks.MASTER_GACHA_MACHINE)
        // Item ids reuse each table's blockId, so each item name matches its block.
        ModBlocks.pinballMachines.forEach { (table, block) ->
            registerBlockItem(table.blockId, block)
        }
        ModBlocks.dedicatedMachines.forEach { (machine, block) ->
            registerBlockItem(machine.blockId, block)
        }

        // Called last, once every entry has been queued above.
        ITEMS.register()
    }

    private fun registerBlockItem(name: String, block: RegistrySupplier<Block>): RegistrySupplier<BlockItem> {
        // block.get() runs inside the factory, so the block is only resolved when the item is
        // built.
        return ITEMS.register(name) { BlockItem(block.get(), Item.Properties()) }
    }
}
