/*
 * The outcome of one pull: the drawn species entry, plus newness, shiny and aspect flags.
 */
package com.talvario.cobblemonminigames.games.gacha.pool

data class GachaPullResult(
    val entry: GachaSpeciesEntry,
    val isNew: Boolean,
    val shiny: Boolean,
    val applyAspect: Boolean,
)
