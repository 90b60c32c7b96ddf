package com.talvario.cobblemonminigames.client.ui.widget

import com.talvario.cobblemonminigames.client.ui.theme.ArcadeTheme
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/**
 * Modal dialog with optional title, localized body lines, optional footer action
 * buttons, and an optional close button. The whole panel is drawn at [MODAL_Z] so it
 * floats above the host screen's own content.
 */
@OnlyIn(Dist.CLIENT)
class ArcadeDialog(
    centerX: Int,
    centerY: Int,
    width: Int,
    height: Int,
    titleKey: String?,
    bodyKeys: List<String>,
    onClose: (() -> Unit)?,
    bodyComponents: List<Component>? = null,
    actions: List<Action> = emptyList()
) {

    /** A footer action button: a visible label and a callback. */
    data class Action(val label: Component, val onClick: () -> Unit)

    private val panel: UiPanel

    init {
        val left = centerX - width / 2
        val top = centerY - height / 2
        panel = UiPanel(left, top, width, height, UiPanelStyle.WINDOW)

        val bodyTopY = top + PADDING
        if (onClose != null) {
            // Square X button in the top-right corner, drawn from the close icon texture.
            panel.add(
                UiButton(
                    left + width - CLOSE_SIZE - PADDING,
                    top + PADDING,
                    CLOSE_SIZE,
                    CLOSE_SIZE,
                    Component.empty(),
                    UiButtonStyle.ICON,
                    CLOSE_ICON,
                    CLOSE_ICON_SIZE,
                    CLOSE_ICON_SIZE,
                    onClick = onClose
                )
            )
        }

        val font = Minecraft.getInstance().font
        val lineHeight = font.lineHeight
        val lineStep = lineHeight + BODY_LINE_GAP

        val textWidth = width - PADDING * 2
        // A title reserves a header band as tall as the close-button row.
        val titleBottom = if (titleKey != null) top + PADDING + CLOSE_SIZE + 4 else bodyTopY

        if (titleKey != null) {
            val titleComponent: Component = Component.translatable(titleKey)
            panel.add(
                UiLabel(
                    left + PADDING,
                    top + PADDING + BODY_TEXT_VERTICAL_CENTER_OFFSET,
                    width - PADDING * 2,
                    titleComponent,
                    color = ArcadeTheme.PANEL_TEXT_COLOR,
                    shadow = false,
                    shadowColor = ArcadeTheme.PANEL_TEXT_SHADOW
                )
            )
        }

        // Wrap each body line to the dialog width so long lines (and translation strings
        // with no manual breaks) flow onto additional lines instead of overflowing. Accept
        // pre-built paragraphs so callers can mix typed i18n keys with runtime label text.
        val sourceLines: List<Component> = bodyComponents
            ?: bodyKeys.map { Component.translatable(it) }
        val bodyLines: MutableList<Component> = ArrayList()
        for (sourceLine in sourceLines) {
            // font.split breaks one component into as many lines as fit textWidth, so an empty
            // list in can still give zero lines out.
            for (formattedLine in font.split(sourceLine, textWidth)) {
                val text = StringBuilder()
                // Copies only the characters; every wrapped line gets the source line's top-level
                // style back, so styles on inner parts of a component are lost.
                formattedLine.accept { _, _, codepoint ->
                    text.appendCodePoint(codepoint)
                    true
                }
                val line: Component = Component.literal(text.toString()).setStyle(sourceLine.style)
                bodyLines.add(line)
            }
        }

        // Lay the body + optional action buttons out as one block, vertically centered
        // between the title band and the dialog bottom.
        val bodyBlockH = if (bodyLines.isEmpty()) 0
        else bodyLines.size * lineHeight + (bodyLines.size - 1) * BODY_LINE_GAP
        // The body-to-button gap is only used when both a body and buttons exist, so a lone block
        // stays centred.
        val gapH = if (bodyLines.isEmpty() || actions.isEmpty()) 0 else BODY_TO_BUTTON_GAP
        val buttonsH = if (actions.isEmpty()) 0 else BUTTON_HEIGHT
        val contentH = bodyBlockH + gapH + buttonsH
        val regionTop = titleBottom
        val regionBottom = top + height - PADDING
        // Integer division rounds the spare space down, so the block sits at most one pixel above
        // true centre; when content is taller than the region, y0 goes above regionTop.
        val y0 = regionTop + (regionBottom - regionTop - contentH) / 2
        var y = y0 + BODY_TEXT_VERTICAL_CENTER_OFFSET
        for (line in bodyLines) {
            panel.add(
                UiLabel(
                    left + PADDING,
                    y,
                    width - PADDING * 2,
                    line,
                    color = ArcadeTheme.PANEL_TEXT_COLOR,
                    shadow = false,
                    shadowColor = ArcadeTheme.PANEL_TEXT_SHADOW
                )
            )
            y += lineStep
        }

        // Footer action buttons, centered as a group; every button has the same fixed width.
        if (actions.isNotEmpty()) {
            // Buttons start below the body block and gap, measured from y0 rather than y, so the
            // text centre offset is not added to them.
            val btnY = y0 + bodyBlockH + gapH
            val gap = BUTTON_GAP
            val widths: MutableList<Int> = ArrayList()
            // With two actions this starts at 6, and the loop brings it to 6 + 74 + 74 = 154.
            var totalWidth = gap * (actions.size - 1).coerceAtLeast(0)
            for (action in actions) {
                val w: Int = ACTION_BUTTON_WIDTH
                widths.add(w)
                totalWidth += w
            }
            // Buttons wider than the dialog give a negative offset, so the group spills past both
            // edges evenly.
            val startX = left + (width - totalWidth) / 2
            var bx = startX
            for (i in actions.indices) {
                val action = actions.get(i)
                val w = widths.get(i)
                panel.add(
                    UiButton(
                        bx,
                        btnY,
                        w,
                        BUTTON_HEIGHT,
                        action.label,
                        onClick = action.onClick
                    )
                )
                bx += w + gap
            }
        }
    }

    /**
     * Only the drawing is lifted to MODAL_Z; clicks go through mouseClicked, and the host screen
     * decides whether the dialog gets them first.
     */
    fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Draw the panel on a high z so it floats above the host screen's own elements,
        // then restore via pose pop.
        graphics.pose().pushPose()
        // The pop below restores the pose, so the z shift never reaches what the host draws
        // afterwards.
        graphics.pose().translate(0f, 0f, MODAL_Z)
        panel.render(graphics, mouseX, mouseY, partialTick)
        graphics.pose().popPose()
    }

    fun mouseClicked(mouseX: Int, mouseY: Int): Boolean {
        return panel.mouseClicked(mouseX, mouseY)
    }

    companion object {
        private const val CLOSE_SIZE = 16
        private const val PADDING = 6
        private const val BODY_LINE_GAP = 3
        private const val BODY_TEXT_VERTICAL_CENTER_OFFSET = 1
        private const val BUTTON_HEIGHT = 18
        private const val BUTTON_GAP = 6
        private const val BODY_TO_BUTTON_GAP = 10
        /** Width of each footer action button. */
        private const val ACTION_BUTTON_WIDTH = 74
        private const val CLOSE_ICON_SIZE = 16

        /** High z for the modal so it renders above the host screen's content/elements. */
        private const val MODAL_Z = 400f

        /** X icon for the dialog header close button. */
        private val CLOSE_ICON = ResourceLocation.fromNamespaceAndPath(
            "cobblemonminigames",
            "textures/gui/ui/button/square/square_button_cross.png"
        )
    }
}
