/*
 * Keeps a client-side stack of short-lived notification cards, each a UiTooltip paired with the
 * time it was created. The three public entry points pick text alignment and an optional icon,
 * then share one private add that puts the new card at the front of the list and drops the oldest
 * card past the cap. render must be called every frame: it removes expired cards, then stacks the
 * rest downward from TOP with slide-in, slide-out and fade. Cards only expire when render runs.
 */
package com.talvario.cobblemonminigames.client.ui.notification

import com.talvario.cobblemonminigames.client.ui.widget.ItemTooltipIcon
import com.talvario.cobblemonminigames.client.ui.widget.TextAlign
import com.talvario.cobblemonminigames.client.ui.widget.TooltipIcon
import com.talvario.cobblemonminigames.client.ui.widget.UiTooltip
import net.minecraft.Util
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import kotlin.math.roundToInt

@OnlyIn(Dist.CLIENT)
object ArcadeNotificationManager {
    /**
     * Index 0 is the newest card. Both add and render change this unsynchronized list, so all
     * calls belong on the client thread.
     */
    private val notifications = mutableListOf<ArcadeNotification>()

    fun addReward(stack: ItemStack) {
        // An empty stack produces no card at all.
        if (stack.isEmpty()) return
        // The card keeps its own copy, so later changes to the caller's stack do not change the
        // icon or name shown.
        val visibleStack = stack.copy()
        add(
            message = visibleStack.hoverName,
            icon = ItemTooltipIcon(visibleStack),
            align = TextAlign.LEFT
        )
    }

    fun addMessage(message: Component) {
        add(message, icon = null, align = TextAlign.CENTER)
    }

    fun addNotification(message: Component, icon: TooltipIcon? = null) {
        // Text sits beside an icon on the left, and is centred when there is no icon.
        val align = if (icon != null) TextAlign.LEFT else TextAlign.CENTER
        add(message, icon, align)
    }

    private fun add(message: Component, icon: TooltipIcon?, align: TextAlign) {
        // The zero position is a placeholder; render sets x and y on every frame.
        val tooltip = UiTooltip(
            x = 0,
            y = 0,
            text = message,
            icon = icon,
            maxWidth = WIDTH,
            align = align,
            paddingX = CARD_PADDING_X,
            paddingY = CARD_PADDING_Y,
        )
        // Newest notification goes on top; the oldest one is dropped once the limit is exceeded.
        notifications.add(0, ArcadeNotification(tooltip, Util.getMillis()))
        // With six cards present, a seventh makes the size 7, and index 6, the oldest, is removed.
        if (notifications.size > MAX_NOTIFICATIONS) {
            notifications.removeAt(notifications.lastIndex)
        }
    }

    fun render(graphics: GuiGraphics, screenWidth: Int, partialTick: Float) {
        if (notifications.isEmpty()) return

        val now = Util.getMillis()
        // Cards expire 4600 ms after they were added, before any layout, so no gap is left behind.
        notifications.removeIf { now - it.createdAt >= LIFETIME_MS }
        graphics.pose().pushPose()
        // The Z offset draws the cards in front of GUI elements drawn at lower depth.
        graphics.pose().translate(0f, 0f, NOTIFICATION_Z)

        var cursorY = TOP
        notifications.forEach { notification ->
            val age = now - notification.createdAt
            val remaining = LIFETIME_MS - age
            // Example: at age 110 ms, enter is 0.5, so alpha is 0.5 and the offset is 13, giving x
            // = 12 - 13 = -1. At 325 ms left, exit is 0.5, with the same fade and offset.
            val enter = (age / ENTER_MS.toFloat()).coerceIn(0f, 1f)
            val exit = (remaining / EXIT_MS.toFloat()).coerceIn(0f, 1f)
            val alpha = minOf(enter, exit)
            val targetX = MARGIN
            val slideOffset = ((1f - enter) * SLIDE_PX + (1f - exit) * SLIDE_PX).roundToInt()
            val tooltip = notification.tooltip

            tooltip.x = targetX - slideOffset
            tooltip.y = cursorY
            tooltip.alpha = alpha
            // The mouse position passed is fixed at 0,0.
            tooltip.render(graphics, 0, 0, partialTick)

            // Each following card starts below this card's real height plus the gap.
            cursorY += tooltip.height + GAP
        }
        graphics.pose().popPose()
    }

    /**
     * createdAt is in Util.getMillis milliseconds, the same clock render uses.
     */
    private class ArcadeNotification(
        val tooltip: UiTooltip,
        val createdAt: Long,
    )

    private const val WIDTH = 124
    private const val NOTIFICATION_Z = 400f
    private const val CARD_PADDING_X = 8
    private const val CARD_PADDING_Y = 8
    private const val MARGIN = 12
    private const val TOP = 16
    private const val GAP = 6
    private const val SLIDE_PX = 26
    private const val MAX_NOTIFICATIONS = 6
    private const val LIFETIME_MS = 4_600L
    private const val ENTER_MS = 220L
    private const val EXIT_MS = 650L
}
