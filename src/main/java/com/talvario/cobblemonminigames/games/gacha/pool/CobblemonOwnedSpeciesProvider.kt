/*
 * Gathers the species identifiers of all Pokémon in a player's party and PC storage into one set.
 */
package com.talvario.cobblemonminigames.games.gacha.pool

import com.cobblemon.mod.common.Cobblemon
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

object CobblemonOwnedSpeciesProvider : OwnedSpeciesProvider {

    override fun getOwnedSpecies(player: ServerPlayer): Set<ResourceLocation> = buildSet {
        val storage = Cobblemon.storage
        for (pokemon in storage.getParty(player)) {
            add(pokemon.species.resourceIdentifier)
        }
        // A species held in both the party and the PC appears only once, since the result is a
        // set.
        for (pokemon in storage.getPC(player)) {
            add(pokemon.species.resourceIdentifier)
        }
    }
}
