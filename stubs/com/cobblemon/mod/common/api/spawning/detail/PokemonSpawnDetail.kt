// Stand-in for Cobblemon's Pokemon spawn detail: the Pokemon properties that spawn.
package com.cobblemon.mod.common.api.spawning.detail

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.spawning.SpawnBucket

class PokemonSpawnDetail(val pokemon: PokemonProperties, bucket: SpawnBucket, weight: Float) : SpawnDetail(bucket, weight)
