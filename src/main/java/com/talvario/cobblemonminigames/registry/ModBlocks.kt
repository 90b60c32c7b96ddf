package com.talvario.cobblemonminigames.registry

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.machine.ArcadeBlock
import com.talvario.cobblemonminigames.arcade.machine.DedicatedArcadeMachine
import com.talvario.cobblemonminigames.arcade.machine.MachineLauncher
import com.talvario.cobblemonminigames.games.gacha.GachaMachine
import com.talvario.cobblemonminigames.games.pinball.PinballBlock
import com.talvario.cobblemonminigames.games.pinball.PinballTable
import com.talvario.cobblemonminigames.games.roulette.RouletteTableBlock
import dev.architectury.registry.registries.DeferredRegister
import dev.architectury.registry.registries.RegistrySupplier
import java.util.LinkedHashMap
import net.minecraft.core.registries.Registries
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.SoundType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.material.PushReaction

object ModBlocks {
    // One registered block per dedicated machine, in registration order.
    val dedicatedMachines: LinkedHashMap<DedicatedArcadeMachine, RegistrySupplier<Block>> = linkedMapOf()
    // Pinball tables register one block each, sharing PinballBlock. This keeps
    // every table visible in creative mode and individually obtainable.
    val pinballMachines: LinkedHashMap<PinballTable, RegistrySupplier<Block>> = linkedMapOf()

    val BLOCKS: DeferredRegister<Block> =
        DeferredRegister.create("cobblemonminigames", Registries.BLOCK)

    lateinit var ARCADE_BLOCK: RegistrySupplier<Block>
    lateinit var BASIC_GACHA_MACHINE: RegistrySupplier<Block>
    lateinit var GREAT_GACHA_MACHINE: RegistrySupplier<Block>
    lateinit var ULTRA_GACHA_MACHINE: RegistrySupplier<Block>
    lateinit var MASTER_GACHA_MACHINE: RegistrySupplier<Block>
    // Every machine registered through registerMachine(), in registration order.
    private val arcadeMachines = mutableListOf<RegistrySupplier<Block>>()

    // Block instances of the registered arcade machines; the arcade
    // BlockEntityType is built for these blocks.
    fun registeredArcadeMachines(): Array<Block> = arcadeMachines.map { it.get() }.toTypedArray()

    // All registered gacha block instances, read by the creative tab.
    fun registeredGachaMachines(): List<Block> = listOf(
        BASIC_GACHA_MACHINE.get(), GREAT_GACHA_MACHINE.get(),
        ULTRA_GACHA_MACHINE.get(), MASTER_GACHA_MACHINE.get()
    )

    fun register() {
        MiniGamesArcade.LOGGER.info("Registering blocks for cobblemonminigames")

        // The home launcher block is added to the arcade list first; every later registerMachine
        // call, including the gacha ones, appends after it.
        ARCADE_BLOCK = registerMachine("arcade_block", MachineLauncher.HOME)
        for (machine in DedicatedArcadeMachine.entries) {
            // Roulette bypasses registerMachine, so its block is not in arcadeMachines and the
            // arcade BlockEntityType is not built for it.
            val block = if (machine == DedicatedArcadeMachine.ROULETTE) {
                // Roulette gets its own table block instead of the generic
                // arcade launcher block.
                BLOCKS.register<Block>(machine.blockId) {
                    RouletteTableBlock(
                        BlockBehaviour.Properties.of()
                            .noOcclusion()
                            .strength(1.5f)
                            .sound(SoundType.WOOD)
                            .pushReaction(PushReaction.BLOCK)
                    )
                }
            } else {
                registerMachine(machine.blockId, MachineLauncher.game(machine.game))
            }
            // Both branches land in dedicatedMachines, so the creative tab lists roulette
            // alongside the launcher machines in enum order.
            dedicatedMachines[machine] = block
        }
        // Gacha machines go through registerMachine, so they are ArcadeBlocks that also get the
        // arcade block entity.
        BASIC_GACHA_MACHINE = registerGachaMachine(GachaMachine.BASIC)
        GREAT_GACHA_MACHINE = registerGachaMachine(GachaMachine.GREAT)
        ULTRA_GACHA_MACHINE = registerGachaMachine(GachaMachine.ULTRA)
        MASTER_GACHA_MACHINE = registerGachaMachine(GachaMachine.MASTER)

        // Pinball tables register through the dedicated PinballBlock rather
        // than the generic ArcadeBlock, one block per table.
        for (table in PinballTable.entries) {
            // Pinball blocks skip arcadeMachines as well and so never get the arcade
            // BlockEntityType.
            pinballMachines[table] = BLOCKS.register(table.blockId) {
                PinballBlock(
                    BlockBehaviour.Properties.of()
                        .noOcclusion()
                        .strength(2.5f)
                        .sound(SoundType.METAL)
                        .pushReaction(PushReaction.BLOCK),
                    table
                )
            }
        }

        // Must come after every supplier is added above; registering the deferred register first
        // would leave the later entries out.
        BLOCKS.register()
    }

    /**
     * Each call appends its supplier to arcadeMachines, which registeredArcadeMachines() later
     * resolves into blocks.
     */
    private fun registerMachine(name: String, launcher: MachineLauncher): RegistrySupplier<Block> {
        return BLOCKS.register<Block>(name) {
            ArcadeBlock(
                BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .strength(1.5f)
                    .sound(SoundType.WOOD),
                launcher
            )
        }.also { arcadeMachines.add(it) }
    }

    private fun registerGachaMachine(machine: GachaMachine): RegistrySupplier<Block> =
        registerMachine(machine.blockId, MachineLauncher.gacha(machine))

}
