// Stand-in for Cobblemon's posable Pokemon model; animates and draws nothing.
package com.cobblemon.mod.common.client.render.models.blockbench

import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.world.entity.Entity
import org.joml.Vector3d

class PosableModel {
    var context = RenderContext()
    /**
     * Fixed here, so every species gets the same profile offset and scale.
     */
    val profileTranslation = Vector3d()
    val profileScale = 1F

    fun applyAnimations(entity: Entity?, state: PosableState, limbSwing: Float, limbSwingAmount: Float, ageInTicks: Float, headYaw: Float, headPitch: Float) {
    }

    fun render(context: RenderContext, stack: PoseStack, buffer: VertexConsumer, packedLight: Int, packedOverlay: Int, color: Int) {
    }

    fun setDefault() {
    }
}
