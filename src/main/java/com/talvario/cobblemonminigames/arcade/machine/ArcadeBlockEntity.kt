/*
 * Block entity with no fields or behavior of its own beyond the base class; it fetches its type
 * from the registry supplier each time it is constructed.
 */
package com.talvario.cobblemonminigames.arcade.machine

import com.talvario.cobblemonminigames.registry.ModBlockEntities
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

class ArcadeBlockEntity(
    pos: BlockPos,
    state: BlockState,
) : BlockEntity(
    ModBlockEntities.ARCADE_BLOCK_ENTITY.get(),
    pos,
    state,
)
