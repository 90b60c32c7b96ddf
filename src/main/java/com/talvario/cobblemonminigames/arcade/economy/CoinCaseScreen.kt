/*
 * Draws the coin case panel: a frame with the stored and inventory balances, a deposit button and
 * a withdraw button, and a total badge on the bottom edge. The three balances come from the
 * constructor or from updateBalances, and every frame is repainted from them. init sizes and
 * centres the panel, and both drawContent and mouseClicked place their parts from that rectangle.
 * mouseClicked repeats the button and close-box maths of drawContent with the same literal
 * offsets, so the two must change together. Clicks send action packets to the server, and closing
 * sends a view-close packet first.
 */
package com.talvario.cobblemonminigames.arcade.economy

import com.talvario.cobblemonminigames.client.ui.CompactNumberFormatter
import com.talvario.cobblemonminigames.client.ui.drawArcadeBackdrop
import com.talvario.cobblemonminigames.client.ui.theme.ArcadeTheme
import com.talvario.cobblemonminigames.home.ArcadeViewActionPacket
import dev.architectury.networking.NetworkManager
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

@OnlyIn(Dist.CLIENT)
class CoinCaseScreen(
    private var storedCoins: Long,
    private var inventoryCoins: Long,
    private var totalCoins: Long
) : Screen(Component.translatable("text.cobblemonminigames.coin_case.title")) {
    /**
     * Top-left corner and size of the panel, in screen pixels. They stay 0 until init runs, and
     * every draw and hit test is offset from them.
     */
    private var x = 0
    private var y = 0
    private var panelWidth = 0
    private var panelHeight = 0

    /**
     * Only stores the values and does not re-run init. The new numbers appear on the next render
     * because drawContent reads these fields every frame.
     */
    fun updateBalances(storedCoins: Long, inventoryCoins: Long, totalCoins: Long) {
        this.storedCoins = storedCoins
        this.inventoryCoins = inventoryCoins
        this.totalCoins = totalCoins
    }

    override fun init() {
        // The upper cap is applied first and the lower bound last, so the lower bound wins. Width
        // 400 gives 372, capped to 260. Width 200 gives 172, raised to min(210, 184) = 184. A
        // narrow screen therefore leaves an 8px margin on each side.
        this.panelWidth = (this.width - 28).coerceAtMost(260).coerceAtLeast(210.coerceAtMost(this.width - 16))
        // Same clamp for height. Height 160 gives 132, raised to min(136, 144) = 136.
        this.panelHeight = (this.height - 28).coerceAtMost(156).coerceAtLeast(136.coerceAtMost(this.height - 16))
        this.x = (this.width - this.panelWidth) / 2
        this.y = (this.height - this.panelHeight) / 2
    }

    override fun isPauseScreen(): Boolean = false

    override fun renderBackground(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        graphics.drawArcadeBackdrop()
        ArcadeTheme.drawPanel(graphics, x, y, panelWidth, panelHeight)

        // The lines are inset 12px from the panel's left and top edges, and the width panelWidth -
        // 24 leaves a matching 12px margin on the right. The bottom line sits 17px above the
        // bottom edge.
        val decorationX = x + 6 + 6
        val topDecorationY = y + 6 + 6
        ArcadeTheme.drawDecorationLine(graphics, decorationX, topDecorationY, panelWidth - 24, ArcadeTheme.Decoration.STAR_LIGHT, 5)
        ArcadeTheme.drawDecorationLine(graphics, decorationX, y + panelHeight - 6 - 11, panelWidth - 24, ArcadeTheme.Decoration.STAR_LIGHT, 5)
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // super.render is not called, so the backdrop and drawContent are the only things painted.
        this.renderBackground(graphics, mouseX, mouseY, partialTick)
        this.drawContent(graphics, mouseX, mouseY)
    }

    private fun drawContent(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        ArcadeTheme.drawFloatingTitle(graphics, x, y, panelWidth)
        val titleSeq = title.visualOrderText
        val titleTextWidth = font.width(titleSeq)
        // The floating title straddles the panel's top edge
        val titleCenterY = y - 12 + (24 - font.lineHeight) / 2 + 1
        graphics.drawString(font, titleSeq, x + (panelWidth - titleTextWidth) / 2, titleCenterY, ArcadeTheme.TEXT_COLOR, false)
        // The close box is centred on the panel's top-right corner, so half of it hangs outside
        // the panel.
        val closeSize = CLOSE_SIZE
        val closeX = x + panelWidth - closeSize / 2
        val closeY = y - closeSize / 2
        ArcadeTheme.drawCloseButton(graphics, closeX, closeY, closeSize)

        // Content has an 18px margin on both sides, since 36 = 2 × 18.
        val contentX = x + 6 + 12
        val contentY = y + 6 + 24
        val contentWidth = panelWidth - 36
        val balanceHeight = 52
        ArcadeTheme.drawFrameDark(graphics, contentX, contentY, contentWidth, balanceHeight)
        val padding = 8
        // Both rows sit inside the 52px dark frame, at offsets 9 and 27.
        drawBalanceLine(
            graphics,
            Component.translatable("text.cobblemonminigames.coin_case.stored"),
            storedCoins,
            contentX + padding,
            contentY + 9,
            contentWidth - padding * 2
        )
        drawBalanceLine(
            graphics,
            Component.translatable("text.cobblemonminigames.coin_case.inventory"),
            inventoryCoins,
            contentX + padding,
            contentY + 27,
            contentWidth - padding * 2
        )

        // For a 260px panel, contentWidth is 224, so each button is (224 - 6) / 2 = 109px wide and
        // the right button starts 115px from contentX.
        val buttonHeight = BUTTON_HEIGHT
        val gap = 6
        val buttonY = contentY + balanceHeight + 8
        val buttonWidth = (contentWidth - gap) / 2
        val leftButtonX = contentX
        val rightButtonX = contentX + buttonWidth + gap
        // Enabled only while inventoryCoins > 0, the same test mouseClicked uses before it sends a
        // deposit.
        drawActionButton(
            graphics,
            mouseX,
            mouseY,
            leftButtonX,
            buttonY,
            buttonWidth,
            buttonHeight,
            Component.translatable("text.cobblemonminigames.coin_case.deposit_all"),
            inventoryCoins > 0L
        )
        drawActionButton(
            graphics,
            mouseX,
            mouseY,
            rightButtonX,
            buttonY,
            buttonWidth,
            buttonHeight,
            Component.translatable("text.cobblemonminigames.coin_case.withdraw_stack"),
            storedCoins > 0L
        )

        // The badge is right-aligned 18px in from the panel edge. Its y is 12px above the bottom
        // and its height is 24, so it straddles the bottom edge.
        val totalWidth = 86
        val totalX = x + panelWidth - 6 - 12 - totalWidth
        val totalY = y + panelHeight - 12
        ArcadeTheme.drawFrameFloating(graphics, totalX, totalY, totalWidth, TOTAL_HEIGHT)
        val totalLabel = Component.translatable("text.cobblemonminigames.coin_case.total").visualOrderText
        val totalValue = CompactNumberFormatter.format(totalCoins)
        val gapLabelToValue = 4
        val gapValueToIcon = 2
        val iconSize = ArcadeTheme.CurrencyIconSize.MINI
        // Label, compact value and icon are measured together and centred as one group. A group
        // wider than 86px gives a negative offset and starts left of the frame.
        val footerContentWidth = font.width(totalLabel) + gapLabelToValue + font.width(totalValue) + gapValueToIcon + iconSize.width
        var footerX = totalX + (totalWidth - footerContentWidth) / 2
        val textY = totalY + (TOTAL_HEIGHT - font.lineHeight) / 2 + 1
        graphics.drawString(font, totalLabel, footerX, textY, ArcadeTheme.TEXT_COLOR, false)
        footerX += font.width(totalLabel) + gapLabelToValue
        graphics.drawString(font, totalValue, footerX, textY, ArcadeTheme.TEXT_COLOR, false)
        footerX += font.width(totalValue) + gapValueToIcon
        val iconY = totalY + (TOTAL_HEIGHT - iconSize.height) / 2
        ArcadeTheme.drawCurrencyIcon(graphics, footerX, iconY, iconSize)
    }

    private fun drawBalanceLine(graphics: GuiGraphics, label: Component, amount: Long, lineX: Int, lineY: Int, lineWidth: Int) {
        // Negative amounts show as 0. Unlike the total, these values are printed in full digits
        // rather than compact form.
        val value = amount.coerceAtLeast(0L).toString()
        graphics.drawString(font, label, lineX, lineY, ArcadeTheme.TEXT_COLOR, false)
        // The icon is pinned to the right end of the line, and the value is right-aligned 2px
        // before it.
        val iconX = lineX + lineWidth - ArcadeTheme.CurrencyIconSize.MINI.width
        val valueWidth = font.width(value)
        graphics.drawString(font, value, iconX - 2 - valueWidth, lineY, ArcadeTheme.TEXT_COLOR, false)
        ArcadeTheme.drawCurrencyIcon(graphics, iconX, lineY - 1, ArcadeTheme.CurrencyIconSize.MINI)
    }

    private fun drawActionButton(graphics: GuiGraphics, mouseX: Int, mouseY: Int, buttonX: Int, buttonY: Int, buttonWidth: Int, buttonHeight: Int, label: Component, enabled: Boolean) {
        // Disabled buttons never report hover, even when the cursor is over them.
        val hovered = enabled && inside(mouseX, mouseY, buttonX, buttonY, buttonWidth, buttonHeight)
        ArcadeTheme.drawButton(graphics, buttonX, buttonY, buttonWidth, buttonHeight, hovered, enabled)
        val seq = label.visualOrderText
        val textWidth = font.width(seq)
        graphics.drawString(font, seq, buttonX + (buttonWidth - textWidth) / 2, ArcadeTheme.centeredTextY(buttonY, buttonHeight, font.lineHeight), if (enabled) ArcadeTheme.TEXT_COLOR else ArcadeTheme.TEXT_DISABLED, false)
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val mx = mouseX.toInt()
        val my = mouseY.toInt()
        val contentX = this.x + 6 + 12
        val contentWidth = this.panelWidth - 36
        val buttonWidth = (contentWidth - 6) / 2
        // Equals contentY + balanceHeight + 8 from drawContent: 30 + 52 + 8 = 90px below the panel
        // top.
        val buttonY = this.y + 6 + 24 + 52 + 8
        val closeSize = CLOSE_SIZE

        // The close box is tested first, so it takes the click wherever it overlaps other regions.
        if (this.inside(mx, my, this.x + this.panelWidth - closeSize / 2, this.y - closeSize / 2, closeSize, closeSize)) {
            this.onClose()
            return true
        }
        if (this.inventoryCoins > 0L && this.inside(mx, my, contentX, buttonY, buttonWidth, BUTTON_HEIGHT)) {
            // Deposit sends the whole inventory count this screen currently holds. Withdraw below
            // always asks for 64.
            NetworkManager.sendToServer(CoinCaseActionPacket(CoinCaseAction.DEPOSIT.id, this.inventoryCoins.toInt()))
            return true
        }
        if (this.storedCoins > 0L && this.inside(mx, my, contentX + buttonWidth + 6, buttonY, buttonWidth, BUTTON_HEIGHT)) {
            NetworkManager.sendToServer(CoinCaseActionPacket(CoinCaseAction.WITHDRAW.id, 64))
            return true
        }
        // Any click outside the three regions goes to the default Screen handling.
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Half-open bounds: a box at x 10 with width 20 covers x 10 to 29, so the right and bottom
     * edges are outside.
     */
    private fun inside(mouseX: Int, mouseY: Int, boxX: Int, boxY: Int, boxWidth: Int, boxHeight: Int): Boolean =
        mouseX >= boxX && mouseX < boxX + boxWidth && mouseY >= boxY && mouseY < boxY + boxHeight

    override fun onClose() {
        // The server is told the view closed before the client screen is dismissed.
        NetworkManager.sendToServer(ArcadeViewActionPacket(ArcadeViewActionPacket.ACTION_CLOSE))
        super.onClose()
    }

    /**
     * Shared by drawContent and mouseClicked, so drawn and clickable sizes stay equal.
     */
    private companion object {
        private const val CLOSE_SIZE = 16
        private const val BUTTON_HEIGHT = 20
        private const val TOTAL_HEIGHT = 24
    }
}
