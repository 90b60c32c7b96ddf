package com.talvario.cobblemonminigames.arcade.core

/**
 * Stable network ids for games.
 * A 32-bit mask allows at most 32 entries (ids 0–31).
 */
enum class ArcadeGame(
  val networkId: Int,
) {
  /**
   * Ids go over the network and into bit masks, so never renumber or reuse them, and keep each one
   * within 0–31.
   */
  ROULETTE(0),
  SLOT_MACHINE(1),
  BLOCK_STACKER(2),
  SNAKE(3),
  FLAPPY_BIRD(4),
  DERBY(5),
  VOLTORB_FLIP(6),
  SHOP(7),
  BLACKJACK(8),
  GACHA(9),
  PINBALL_MEOWTH(10),
  PINBALL_DIGLETT(11),
  PINBALL_SEEL(12),
  PINBALL_GENGAR(13),
  ;

  /** Single-bit mask for this game. */
  val bitMask: Int
    get() = 1 shl networkId

  /** True when [mask] includes this game's [bitMask]. */
  fun isIncludedIn(mask: Int): Boolean = mask and bitMask != 0

  companion object {
    /**
     * If two entries share an id, the later one wins this lookup.
     */
    private val BY_NETWORK_ID = entries.associateBy { it.networkId }

    /**
     * Returns null for an id that has no entry.
     */
    fun fromNetworkId(networkId: Int): ArcadeGame? = BY_NETWORK_ID[networkId]
  }
}
