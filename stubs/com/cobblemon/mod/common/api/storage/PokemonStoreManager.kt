// Stand-in for Cobblemon's storage manager: each player's party and PC.
package com.cobblemon.mod.common.api.storage

import java.util.UUID
import net.minecraft.server.level.ServerPlayer

class PokemonStoreManager {
    private val parties = HashMap<UUID, PokemonStore>()
    private val pcs = HashMap<UUID, PokemonStore>()

    /**
     * Stores start empty and are never saved, unlike Cobblemon's persisted storage.
     */
    fun getParty(player: ServerPlayer): PokemonStore = parties.getOrPut(player.uuid) { PokemonStore(PARTY_SIZE) }

    fun getPC(player: ServerPlayer): PokemonStore = pcs.getOrPut(player.uuid) { PokemonStore(PC_BOXES * PC_BOX_SIZE) }

    companion object {
        const val PARTY_SIZE = 6
        const val PC_BOXES = 30
        const val PC_BOX_SIZE = 30
    }
}
