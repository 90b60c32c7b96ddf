/*
 * Carries a Pokemon reward prepared ahead of delivery, together with the traits and rarity it was
 * rolled with.
 */
package com.talvario.cobblemonminigames.games.gacha

import com.cobblemon.mod.common.pokemon.Pokemon

data class PreparedGachaPokemonAward(
    val pokemon: Pokemon,
    val speciesId: String,
    val aspects: Set<String>,
    val shiny: Boolean,
    val specialAspect: Boolean,
    override val rarity: GachaRarity,
) : PreparedGachaAward
