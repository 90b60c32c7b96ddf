/*
 * Rendering modes that UiButton switches on when drawing.
 */
package com.talvario.cobblemonminigames.client.ui.widget

import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
enum class UiButtonStyle {
    PRIMARY,
    IMAGE,
    ICON,
}
