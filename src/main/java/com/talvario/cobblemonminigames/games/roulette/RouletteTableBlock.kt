/*
 * Opens roulette when a server player uses the table, empty-handed or holding an item, through the
 * shared game launcher for ArcadeGame.ROULETTE. It stores no launcher, so its codec needs only the
 * block properties.
 */
package com.talvario.cobblemonminigames.games.roulette

import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.machine.MachineLauncher
import com.mojang.serialization.MapCodec
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.ItemInteractionResult
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.BlockHitResult

/**
 * The roulette table; using it opens roulette for a server player. It has no block entity.
 */
class RouletteTableBlock(properties: BlockBehaviour.Properties) : Block(properties) {
    /**
     * Nothing beyond properties has to be rebuilt, because the game is fixed by the launch call
     * below.
     */
    override fun codec(): MapCodec<out Block> = simpleCodec { RouletteTableBlock(it) }

    /**
     * Reports SUCCESS on the client as well, where launch does nothing.
     */
    override fun useWithoutItem(state: BlockState, level: Level, pos: BlockPos, player: Player, hit: BlockHitResult): InteractionResult {
        launch(player); return InteractionResult.SUCCESS
    }
    /**
     * Returning SUCCESS keeps the held item from being used instead of opening the table.
     */
    override fun useItemOn(stack: ItemStack, state: BlockState, level: Level, pos: BlockPos, player: Player, hand: InteractionHand, hit: BlockHitResult): ItemInteractionResult {
        launch(player); return ItemInteractionResult.SUCCESS
    }
    /**
     * The launcher is fetched from MachineLauncher.game on every use; the ServerPlayer cast limits
     * the launch to the server.
     */
    private fun launch(player: Player) { (player as? ServerPlayer)?.let { MachineLauncher.game(ArcadeGame.ROULETTE).launch(it) } }
}
