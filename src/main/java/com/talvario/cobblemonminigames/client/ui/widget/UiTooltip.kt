package com.talvario.cobblemonminigames.client.ui.widget

import com.talvario.cobblemonminigames.client.ui.core.UiComponent
import com.talvario.cobblemonminigames.client.ui.core.UiContext
import net.minecraft.client.gui.Font
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/**
 * A tooltip-style label that **auto-sizes to its content** and **wraps long text**, drawn on the
 * theme's panel.
 *
 * The box size is derived from the measured wrapped text (width + height grow with the content), so
 * it always fits whatever is placed in it. Long text wraps onto multiple lines up to [maxWidth]. An
 * optional [icon] sits to the left, vertically centred.
 */
@OnlyIn(Dist.CLIENT)
class UiTooltip(
    x: Int, y: Int,
    text: Component,
    icon: TooltipIcon? = null,
    /** When > 0 the box is exactly this wide (the text wraps inside it); 0 means auto-size. */
    private val fixedWidth: Int = 0,
    /** Widest a (auto-sized) box may grow before the text wraps. */
    private val maxWidth: Int = DEFAULT_MAX_WIDTH,
    var textColor: Int? = null,
    var textShadowColor: Int? = null,
    var align: TextAlign = TextAlign.LEFT,
    private val paddingX: Int = PADDING_X,
    private val paddingY: Int = PADDING_Y,
) : UiComponent(x, y, 0, 0) {

    var text: Component = text
        set(value) { field = value; layoutDirty = true }
    var icon: TooltipIcon? = icon
        set(value) { field = value; layoutDirty = true }
    var alpha: Float = 1f

    private var lines: List<FormattedCharSequence> = emptyList()
    private var layoutDirty = true
    private var layoutFont: Font? = null

    private fun layout(font: Font) {
        val iconW = icon?.width ?: 0
        val iconH = icon?.height ?: 0
        val gap = if (icon != null) ICON_GAP else 0
        // Reserve room for the icon + padding, then wrap the text inside that.
        val boxWidth = if (fixedWidth > 0) fixedWidth else maxWidth
        // Clamped to at least 1 so a box narrower than its padding and icon still gets a positive
        // wrap width to split against.
        val wrapWidth = (boxWidth - paddingX * 2 - iconW - gap).coerceAtLeast(1)
        lines = font.split(text, wrapWidth)
        val textW = lines.maxOfOrNull { font.width(it) } ?: 0
        // A fixed width is kept exactly even when the wrapped text is narrower; auto-size shrinks
        // to the widest wrapped line.
        width = if (fixedWidth > 0) fixedWidth else paddingX * 2 + iconW + gap + textW
        // Height fits whichever is taller, icon or text block, so a tall icon with one line still
        // fits.
        height = paddingY * 2 + maxOf(iconH, textBlockHeight(font.lineHeight))
        layoutFont = font
        layoutDirty = false
    }

    /**
     * Spacing goes only between lines, e.g. 3 lines at height 9 give 3*9 + 2*2 = 31; no lines give
     * 0.
     */
    private fun textBlockHeight(lineHeight: Int) =
        if (lines.isEmpty()) 0 else lines.size * lineHeight + (lines.size - 1) * LINE_SPACING

    override fun render(context: UiContext, mouseX: Int, mouseY: Int, partialTick: Float) {
        if (!visible) return
        val g = context.graphics
        val font = context.font
        // Layout is redone when the text or icon changed, or when a different font instance is
        // passed, since line breaks and widths depend on the font.
        if (layoutDirty || layoutFont !== font) layout(font)

        context.theme.drawPanel(g, x, y, width, height, alpha)

        val contentTop = y + paddingY
        val contentH = height - paddingY * 2

        // Icon on the left, vertically centred.
        var textX = x + paddingX
        icon?.let {
            // Integer division centres the icon, rounding any odd leftover pixel downward.
            val iy = contentTop + (contentH - it.height) / 2
            it.render(g, x + paddingX, iy, alpha, partialTick)
            textX = x + paddingX + it.width + ICON_GAP
        }

        // Text block, vertically centred, per-line aligned within the remaining space.
        val textRight = x + width - paddingX
        // Clamped so centring never works from a negative region when a fixed width is smaller
        // than padding plus icon.
        val regionW = (textRight - textX).coerceAtLeast(0)
        val color = context.theme.withAlpha(textColor ?: context.theme.textColor, alpha)
        val shadow = textShadowColor
        var lineY = contentTop + (contentH - textBlockHeight(font.lineHeight)) / 2
        for (line in lines) {
            val lineW = font.width(line)
            val drawX = when (align) {
                TextAlign.LEFT -> textX
                TextAlign.CENTER -> textX + (regionW - lineW) / 2
                TextAlign.RIGHT -> textRight - lineW
            }
            // The shadow is a separate offset pass drawn first so the main text sits on top; it
            // only draws when a shadow colour is set.
            if (shadow != null) g.drawString(font, line, drawX + 1, lineY + 1,
                context.theme.withAlpha(shadow, alpha), false)
            g.drawString(font, line, drawX, lineY, color, false)
            lineY += font.lineHeight + LINE_SPACING
        }
    }

    companion object {
        const val DEFAULT_MAX_WIDTH = 200
        private const val PADDING_X = 6
        private const val PADDING_Y = 6
        private const val ICON_GAP = 8
        private const val LINE_SPACING = 2
    }
}
