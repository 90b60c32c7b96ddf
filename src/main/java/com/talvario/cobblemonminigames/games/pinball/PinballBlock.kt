/*
 * Defines a pinball machine built from four blocks: two deep along the facing and two tall. The
 * PART state (0..3) records each block's place relative to the base, and offset and origin convert
 * between a part's position and the base. Placement checks all four cells, then setPlacedBy fills
 * parts 1 to 3. Removing any part tears down the rest, and using any part opens the pinball game
 * for this block's table on the server.
 */
package com.talvario.cobblemonminigames.games.pinball

import com.talvario.cobblemonminigames.arcade.machine.MachineLauncher
import com.mojang.serialization.MapCodec
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.ItemInteractionResult
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.context.BlockPlaceContext
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.Mirror
import net.minecraft.world.level.block.Rotation
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.StateDefinition
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.level.block.state.properties.DirectionProperty
import net.minecraft.world.level.block.state.properties.IntegerProperty
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.shapes.CollisionContext
import net.minecraft.world.phys.shapes.VoxelShape

class PinballBlock(properties: BlockBehaviour.Properties, val table: PinballTable) : Block(properties) {
    /**
     * The default state is the base part facing north. Placement replaces the facing with the
     * player's direction.
     */
    init { registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0)) }
    override fun codec(): MapCodec<out Block> = simpleCodec { PinballBlock(it, table) }
    override fun createBlockStateDefinition(builder: StateDefinition.Builder<Block, BlockState>) { builder.add(FACING, PART) }

    // Bit 0 of the part steps forward along the facing, bit 1 steps one block up.
    private fun offset(origin: BlockPos, facing: Direction, part: Int): BlockPos =
        origin.relative(facing, part and 1).above(part shr 1)

    /**
     * This is the inverse of offset. For example, part 3 facing east at (10,64,0) gives one block
     * west and one below, so the base is at (9,63,0).
     */
    private fun origin(pos: BlockPos, state: BlockState): BlockPos =
        pos.relative(state.getValue(FACING).opposite, state.getValue(PART) and 1).below(state.getValue(PART) shr 1)

    /**
     * The clicked position is part 0. Returning null cancels placement when any of the four cells
     * is outside build height, beyond the world border, or holds a block that cannot be replaced.
     */
    override fun getStateForPlacement(context: BlockPlaceContext): BlockState? {
        val facing = context.horizontalDirection
        repeat(4) { part -> val p = offset(context.clickedPos, facing, part)
            if (context.level.isOutsideBuildHeight(p) || !context.level.worldBorder.isWithinBounds(p) || !context.level.getBlockState(p).canBeReplaced(context)) return null }
        return defaultBlockState().setValue(FACING, facing)
    }

    override fun setPlacedBy(level: Level, pos: BlockPos, state: BlockState, placer: LivingEntity?, stack: ItemStack) {
        // Only the server writes parts 1 to 3. Each one copies the base state with its own PART,
        // so all four share the base's facing.
        if (!level.isClientSide) for (part in 1..3) level.setBlock(offset(pos, state.getValue(FACING), part), state.setValue(PART, part), Block.UPDATE_ALL)
        super.setPlacedBy(level, pos, state, placer, stack)
    }

    override fun getShape(state: BlockState, level: BlockGetter, pos: BlockPos, context: CollisionContext): VoxelShape =
        when (state.getValue(PART)) {
            // Part 2, the upper block directly over the base, gets a slab 3 pixels tall. Every
            // other part is a full cube.
            2 -> Block.box(0.0, 0.0, 0.0, 16.0, 3.0, 16.0)
            else -> Block.box(0.0, 0.0, 0.0, 16.0, 16.0, 16.0)
        }

    override fun playerWillDestroy(level: Level, pos: BlockPos, state: BlockState, player: Player): BlockState {
        if (!level.isClientSide && player.isCreative) {
            // In creative mode, clearing the base with setBlock makes the base's onRemove clear
            // the parts. By then the base is air, so this part's onRemove no longer calls
            // destroyBlock(root, true), and no drop occurs.
            val root = origin(pos, state)
            if (root != pos && level.getBlockState(root).`is`(this)) level.setBlock(root, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)
        }
        return super.playerWillDestroy(level, pos, state, player)
    }

    override fun onRemove(state: BlockState, level: Level, pos: BlockPos, newState: BlockState, movedByPiston: Boolean) {
        // A newState of this same block is only a state change, not a removal, so nothing
        // cascades.
        if (!newState.`is`(this) && !level.isClientSide) {
            val root = origin(pos, state)
            // A non-base part destroys the base with drops. The base's own onRemove then clears
            // the remaining parts.
            if (state.getValue(PART) != 0) {
                val base = level.getBlockState(root)
                // The part and facing checks keep a broken part from destroying a different block
                // or machine that sits where its base would be.
                if (base.`is`(this) && base.getValue(PART) == 0 && base.getValue(FACING) == state.getValue(FACING)) level.destroyBlock(root, true)
            } else for (part in 1..3) {
                val p = offset(root, state.getValue(FACING), part)
                val other = level.getBlockState(p)
                // Only cells that still hold this block with the same facing and the expected part
                // are cleared, so neighbouring machines stay intact. Clearing with setBlock to air
                // drops nothing.
                if (other.`is`(this) && other.getValue(FACING) == state.getValue(FACING) && other.getValue(PART) == part)
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston)
    }

    override fun useWithoutItem(state: BlockState, level: Level, pos: BlockPos, player: Player, hit: BlockHitResult): InteractionResult {
        // Using the block with or without an item in hand opens the game, and both paths report
        // SUCCESS. The launch itself happens only for a ServerPlayer.
        launch(player); return InteractionResult.SUCCESS
    }
    override fun useItemOn(stack: ItemStack, state: BlockState, level: Level, pos: BlockPos, player: Player, hand: InteractionHand, hit: BlockHitResult): ItemInteractionResult {
        launch(player); return ItemInteractionResult.SUCCESS
    }
    private fun launch(player: Player) { (player as? ServerPlayer)?.let { MachineLauncher.pinball(table).launch(it) } }
    override fun rotate(state: BlockState, rotation: Rotation): BlockState =
        state.setValue(FACING, rotation.rotate(state.getValue(FACING)))
    /**
     * Mirroring is expressed as the rotation that maps the current facing, so only FACING changes.
     */
    override fun mirror(state: BlockState, mirror: Mirror): BlockState =
        rotate(state, mirror.getRotation(state.getValue(FACING)))

    companion object {
        val FACING: DirectionProperty = BlockStateProperties.HORIZONTAL_FACING
        // The range 0..3 gives one value for each of the four cells that offset can address.
        val PART: IntegerProperty = IntegerProperty.create("part", 0, 3)
    }
}
