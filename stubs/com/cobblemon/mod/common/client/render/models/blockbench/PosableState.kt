// Stand-in for Cobblemon's model animation state: aspects, model and pose of one drawn Pokemon.
package com.cobblemon.mod.common.client.render.models.blockbench

import com.cobblemon.mod.common.entity.PoseType

abstract class PosableState {
    var currentAspects: Set<String> = emptySet()
    var currentModel: PosableModel? = null

    fun setPoseToFirstSuitable(poseType: PoseType) {
    }

    fun updatePartialTicks(partialTicks: Float) {
    }
}
