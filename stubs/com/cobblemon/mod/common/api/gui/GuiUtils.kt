// Stand-in for Cobblemon's GUI texture drawing helper; draws nothing.
package com.cobblemon.mod.common.api.gui

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.resources.ResourceLocation

fun blitk(
    matrixStack: PoseStack,
    texture: ResourceLocation,
    x: Number,
    y: Number,
    height: Number,
    width: Number,
    uOffset: Number = 0,
    vOffset: Number = 0,
    textureWidth: Number = width,
    textureHeight: Number = height,
    red: Number = 1F,
    green: Number = 1F,
    blue: Number = 1F,
    alpha: Number = 1F,
) {
}
