// Stand-in for Cobblemon's spawn detail: what may spawn, in which bucket, how often.
package com.cobblemon.mod.common.api.spawning.detail

import com.cobblemon.mod.common.api.spawning.SpawnBucket

abstract class SpawnDetail(val bucket: SpawnBucket, val weight: Float)
