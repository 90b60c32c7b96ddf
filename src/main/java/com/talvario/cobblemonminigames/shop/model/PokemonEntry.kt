/*
 * A shop entry that grants a Pokémon with a level, a shiny flag and an aspect string.
 */
package com.talvario.cobblemonminigames.shop.model

data class PokemonEntry(
    override val id: String,
    override val price: Long,
    override val rarity: RewardRarity,
    val level: Int,
    val shiny: Boolean,
    val aspect: String
) : ShopEntry
