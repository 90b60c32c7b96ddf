// Stand-in for Cobblemon's spawn bucket: a named rarity tier with its share of spawns.
package com.cobblemon.mod.common.api.spawning

class SpawnBucket(val name: String, val weight: Float)
