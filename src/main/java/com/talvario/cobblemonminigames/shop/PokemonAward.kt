package com.talvario.cobblemonminigames.shop

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.shop.model.PokemonEntry
import com.talvario.cobblemonminigames.shop.model.RewardRarity
import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.item.PokemonItem
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack

/**
 * Hands a purchased Pokemon to the player.
 *
 * The species is resolved on the server and created with the configured level, shiny flag and
 * forced aspect. The Pokemon goes to the party and falls back to the PC.
 */
object PokemonAward {

    private val LOGGER = MiniGamesArcade.LOGGER

    private const val SHINY_ASPECT = "shiny"

    /**
     * Creates and delivers the configured Pokemon.
     *
     * @return `true` when the Pokemon was added to the party or the PC, `false` when the species id
     *   is invalid or Cobblemon rejected it - the caller refunds the coins in that case.
     */
    fun award(player: ServerPlayer, entry: PokemonEntry): Boolean {
        val pokemon = build(entry) ?: return false
        return deliver(player, pokemon, entry.rarity)
    }

    /**
     * A representative [ItemStack] rendering the pokemon via Cobblemon's [PokemonItem], with the
     * entry's shiny flag and aspect. Returns `null` when the species can't be resolved.
     */
    fun displayStack(entry: PokemonEntry): ItemStack? {
        val species = findSpecies(entry) ?: return null
        // Shiny is passed as an aspect here, whereas build() sets the shiny flag directly.
        val aspects = buildSet {
            if (entry.shiny) add(SHINY_ASPECT)
            if (entry.aspect.isNotBlank()) add(entry.aspect)
        }
        return PokemonItem.from(species, aspects, 1)
    }

    /**
     * Resolves the catalog species id.
     *
     * The id is parsed as a resource location and looked up by identifier first; if that misses,
     * the resource path is retried as a species name. Unknown species are logged.
     */
    private fun findSpecies(entry: PokemonEntry): Species? {
        // An unparsable id yields null without a warning, unlike a well-formed id naming no
        // species.
        val id = runCatching { ResourceLocation.parse(entry.id) }.getOrNull() ?: return null
        return PokemonSpecies.getByIdentifier(id)
            ?: PokemonSpecies.getByName(id.path).also {
                if (it == null) {
                    LOGGER.warn("Shop pokemon entry references unknown species '${entry.id}'")
                }
            }
    }

    /** Creates the configured Pokemon, or `null` when the species can't be resolved. */
    private fun build(entry: PokemonEntry): Pokemon? {
        val species = findSpecies(entry) ?: return null
        // Configured levels outside 1..100 are clamped, so 0 becomes 1 and 250 becomes 100.
        val level = entry.level.coerceIn(1, 100)
        val pokemon = species.create(level)
        pokemon.shiny = entry.shiny
        if (entry.aspect.isNotBlank()) {
            // A rejected aspect is logged and skipped, so the Pokemon is still delivered without
            // it rather than failing the purchase.
            runCatching { pokemon.forcedAspects = setOf(entry.aspect) }.onFailure {
                LOGGER.warn("Failed to apply aspect '${entry.aspect}' to ${entry.id}: ${it.message}")
            }
        }
        return pokemon
    }

    /**
     * Adds to the party, then the PC, and tells the player where the Pokemon went.
     */
    private fun deliver(player: ServerPlayer, pokemon: Pokemon, rarity: RewardRarity): Boolean {
        val party = Cobblemon.storage.getParty(player)
        val toParty = party.add(pokemon)
        // The PC is tried only when the party refuses the Pokemon, so a Pokemon is never added to
        // both.
        val toPc = !toParty && Cobblemon.storage.getPC(player).add(pokemon)
        // Returning false here makes the caller refund the coins.
        if (!toParty && !toPc) return false
        val messageKey = if (toParty) {
            "pokemon_added"
        } else {
            "pokemon_added_to_pc"
        }
        player.displayClientMessage(
            Component.translatable("text.cobblemonminigames.pokemon_obtained")
                .withStyle(ChatFormatting.WHITE)
                .append(Component.literal(pokemon.species.name).withStyle(rarity.chatColor)),
            false,
        )
        player.displayClientMessage(
            Component.translatable("text.cobblemonminigames.$messageKey")
                .withStyle(ChatFormatting.WHITE),
            false,
        )
        return true
    }
}
