/*
 * Says where a catalog entry came from; spawn pool rebuilds set SPAWN_POOL.
 */
package com.talvario.cobblemonminigames.games.gacha.pool

enum class GachaSpeciesSource {
    SPAWN_POOL,
    MANUAL_LIST
}
