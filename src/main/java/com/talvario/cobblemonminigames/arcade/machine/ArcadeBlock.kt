/*
 * Turns any use of the block, with or without a held item, into one call to the MachineLauncher it
 * was built with, and gives each placed block an ArcadeBlockEntity. The launcher only runs for a
 * ServerPlayer. On the client side the use returns SUCCESS and does nothing else.
 */
package com.talvario.cobblemonminigames.arcade.machine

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
import net.minecraft.world.level.block.EntityBlock
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.BlockHitResult

/**
 * The block behind the home launcher, the dedicated machines and the gacha machines: using it runs
 * its launcher for a server player, and it carries the ARCADE_BLOCK_ENTITY block entity.
 */
class ArcadeBlock(properties: BlockBehaviour.Properties, private val launcher: MachineLauncher) : Block(properties), EntityBlock {
    /**
     * The codec only rebuilds properties; the launcher is taken from this instance, so a block
     * decoded through it launches the same machine.
     */
    override fun codec(): MapCodec<out Block> = simpleCodec { ArcadeBlock(it, launcher) }

    /**
     * A new ArcadeBlockEntity is created for each position, with no state passed in beyond
     * position and block state.
     */
    override fun newBlockEntity(pos: BlockPos, state: BlockState): BlockEntity = ArcadeBlockEntity(pos, state)

    /**
     * Returns SUCCESS on both sides; the launch itself is filtered to the server inside launch.
     */
    override fun useWithoutItem(state: BlockState, level: Level, pos: BlockPos, player: Player, hit: BlockHitResult): InteractionResult {
        launch(player); return InteractionResult.SUCCESS
    }
    /**
     * SUCCESS here also stops vanilla from falling back to the empty-hand path or the item's own
     * use, so holding something still opens the machine, once.
     */
    override fun useItemOn(stack: ItemStack, state: BlockState, level: Level, pos: BlockPos, player: Player, hand: InteractionHand, hit: BlockHitResult): ItemInteractionResult {
        launch(player); return ItemInteractionResult.SUCCESS
    }
    /**
     * Client-side players fail the ServerPlayer cast, so the let body is skipped and nothing
     * launches there.
     */
    private fun launch(player: Player) { (player as? ServerPlayer)?.let { launcher.launch(it) } }
}
