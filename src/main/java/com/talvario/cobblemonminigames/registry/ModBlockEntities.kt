/*
 * Registers the one arcade block entity type. Its builder lambda reads
 * ModBlocks.registeredArcadeMachines() only when the supplier resolves, so the blocks registered
 * through ModBlocks must exist by then.
 */
package com.talvario.cobblemonminigames.registry

import com.talvario.cobblemonminigames.arcade.machine.ArcadeBlockEntity
import dev.architectury.registry.registries.DeferredRegister
import dev.architectury.registry.registries.RegistrySupplier
import net.minecraft.core.registries.Registries
import net.minecraft.world.level.block.entity.BlockEntityType

object ModBlockEntities {
    val BLOCK_ENTITY_TYPES: DeferredRegister<BlockEntityType<*>> =
        DeferredRegister.create("cobblemonminigames", Registries.BLOCK_ENTITY_TYPE)

    lateinit var ARCADE_BLOCK_ENTITY: RegistrySupplier<BlockEntityType<ArcadeBlockEntity>>

    fun register() {
        // Roulette and pinball blocks are registered outside registerMachine and are not in that
        // list, so this type never covers them.
        ARCADE_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("arcade_block_entity") {
            BlockEntityType.Builder.of(
                ::ArcadeBlockEntity,
                *ModBlocks.registeredArcadeMachines()
            ).build(null)
        }
        BLOCK_ENTITY_TYPES.register()
    }
}
