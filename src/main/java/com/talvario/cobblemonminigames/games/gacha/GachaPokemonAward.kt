/*
 * Builds a Pokémon award from a pull result and later stores it for the player. prepare resolves
 * the species, sets shininess and optionally a random special form's aspects; deliver tries the
 * party, then the PC, and only then sends chat messages.
 */
package com.talvario.cobblemonminigames.games.gacha

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.games.gacha.pool.GachaPullResult
import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import kotlin.random.Random

object GachaPokemonAward {
    fun prepare(result: GachaPullResult, random: Random = Random.Default): PreparedGachaPokemonAward? {
        // Tries the full identifier, then the bare path as a name; if neither matches, null is
        // returned and no award exists.
        val species = PokemonSpecies.getByIdentifier(result.entry.speciesId)
            ?: PokemonSpecies.getByName(result.entry.speciesId.path) ?: return null
        val pokemon = species.create().apply { shiny = result.shiny }
        var aspect = false
        if (result.applyAspect) {
            // Candidates exclude the standard form, forms without aspects, and names containing
            // mega, gmax or dynamax in any case; with none, the standard form stays.
            val form = species.forms.filterNot { it === species.standardForm }
                .filter { it.aspects.isNotEmpty() && !it.name.contains("mega", true) && !it.name.contains("gmax", true) && !it.name.contains("dynamax", true) }
                .randomOrNull(random)
            if (form != null) {
                // A failure is only logged and aspect stays false, so the Pokémon is still
                // awarded.
                runCatching { pokemon.forcedAspects = form.aspects.toSet() }
                    .onSuccess { aspect = true }
                    .onFailure { MiniGamesArcade.LOGGER.warn("Failed to apply gacha aspect to ${species.resourceIdentifier}: ${it.message}") }
            }
        }
        return PreparedGachaPokemonAward(pokemon, species.resourceIdentifier.toString(), pokemon.aspects, pokemon.shiny, aspect, result.entry.rarity)
    }

    fun deliver(player: ServerPlayer, award: PreparedGachaPokemonAward): Boolean {
        val addedToParty = Cobblemon.storage.getParty(player).add(award.pokemon)
        // The PC is tried only when the party add fails; if both fail, nothing is sent and false
        // is returned.
        val delivered = addedToParty || Cobblemon.storage.getPC(player).add(award.pokemon)
        if (!delivered) return false
        player.displayClientMessage(Component.translatable("text.cobblemonminigames.pokemon_obtained").append(award.pokemon.species.translatedName.withStyle(award.rarity.chatColor)), false)
        player.displayClientMessage(Component.translatable(if (addedToParty) "text.cobblemonminigames.pokemon_added" else "text.cobblemonminigames.pokemon_added_to_pc"), false)
        return true
    }
}
