package com.talvario.cobblemonminigames.arcade.core

import net.minecraft.server.level.ServerPlayer

/**
 * enabled is a function, so the check is made again on each call rather than fixed at creation.
 */
data class ArcadeGameDefinition(
  val game: ArcadeGame,
  val enabled: () -> Boolean,
  val open: (ServerPlayer) -> Unit,
)
