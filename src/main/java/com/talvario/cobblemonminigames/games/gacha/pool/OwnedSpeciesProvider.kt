/*
 * Functional interface, so a lambda can implement it, that returns the species identifiers a
 * player owns.
 */
package com.talvario.cobblemonminigames.games.gacha.pool

import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer

fun interface OwnedSpeciesProvider {
    fun getOwnedSpecies(player: ServerPlayer): Set<ResourceLocation>
}
