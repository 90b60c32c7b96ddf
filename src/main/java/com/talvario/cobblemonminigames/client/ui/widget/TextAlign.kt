/*
 * Horizontal placement choices UiLabel uses for its single line of text.
 */
package com.talvario.cobblemonminigames.client.ui.widget

import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
enum class TextAlign {
    LEFT,
    CENTER,
    RIGHT,
}
