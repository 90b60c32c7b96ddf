// Stand-in for Cobblemon's spawn pools: the world pool with species in the four rarity buckets.
package com.cobblemon.mod.common.api.spawning

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.spawning.detail.PokemonSpawnDetail
import com.cobblemon.mod.common.api.spawning.detail.SpawnPool

object CobblemonSpawnPools {
    private val COMMON = SpawnBucket("common", 93.8F)
    private val UNCOMMON = SpawnBucket("uncommon", 5F)
    private val RARE = SpawnBucket("rare", 1F)
    private val ULTRA_RARE = SpawnBucket("ultra-rare", 0.2F)

    val WORLD_SPAWN_POOL = SpawnPool(
        listOf(
            spawn("pidgey", COMMON, 10.0),
            spawn("rattata", COMMON, 8.0),
            spawn("magikarp", COMMON, 12.0),
            spawn("pikachu", UNCOMMON, 5.0),
            spawn("eevee", UNCOMMON, 4.0),
            spawn("meowth", UNCOMMON, 5.0),
            spawn("vulpix", RARE, 2.0),
            spawn("lapras", RARE, 1.5),
            spawn("charizard", RARE, 1.0),
            spawn("dratini", ULTRA_RARE, 0.5),
            spawn("mewtwo", ULTRA_RARE, 0.2),
        )
    )

    private fun spawn(species: String, bucket: SpawnBucket, weight: Double) =
        PokemonSpawnDetail(PokemonProperties(species), bucket, weight)
}
