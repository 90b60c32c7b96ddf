// Stand-in for Cobblemon's spawn bucket: a named rarity tier.
package com.cobblemon.mod.common.api.spawning

class SpawnBucket(val name: String)
