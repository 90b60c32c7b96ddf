// Stand-in for Cobblemon's spawn pools: the world pool with species in the four rarity buckets.
package com.cobblemon.mod.common.api.spawning

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.spawning.detail.PokemonSpawnDetail
import com.cobblemon.mod.common.api.spawning.detail.SpawnPool

object CobblemonSpawnPools {
    private val COMMON = SpawnBucket("common")
    private val UNCOMMON = SpawnBucket("uncommon")
    private val RARE = SpawnBucket("rare")
    private val ULTRA_RARE = SpawnBucket("ultra-rare")

    /**
     * Fixed at eleven details here, where Cobblemon fills its world pool from data-pack spawn
     * files.
     */
    val WORLD_SPAWN_POOL = SpawnPool(
        listOf(
            spawn("pidgey", COMMON, 10F),
            spawn("rattata", COMMON, 8F),
            spawn("magikarp", COMMON, 12F),
            spawn("pikachu", UNCOMMON, 5F),
            spawn("eevee", UNCOMMON, 4F),
            spawn("meowth", UNCOMMON, 5F),
            spawn("vulpix", RARE, 2F),
            spawn("lapras", RARE, 1.5F),
            spawn("charizard", RARE, 1F),
            spawn("dratini", ULTRA_RARE, 0.5F),
            spawn("mewtwo", ULTRA_RARE, 0.2F),
        )
    )

    private fun spawn(species: String, bucket: SpawnBucket, weight: Float) =
        PokemonSpawnDetail(PokemonProperties(species), bucket, weight)
}
