// Stand-in for Cobblemon's profile Pokemon drawing in GUIs; draws nothing.
package com.cobblemon.mod.common.client.gui

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.mojang.blaze3d.vertex.PoseStack
import org.joml.Quaternionf

fun drawProfilePokemon(
    renderablePokemon: RenderablePokemon,
    matrixStack: PoseStack,
    rotationQuaternion: Quaternionf,
    state: PosableState,
    partialTicks: Float,
    red: Float = 1F,
    green: Float = 1F,
    blue: Float = 1F,
    alpha: Float = 1F,
) {
}
