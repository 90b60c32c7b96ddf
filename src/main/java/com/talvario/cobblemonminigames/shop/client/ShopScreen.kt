/*
 * A client-only shop window that draws category tabs, a subcategory column, a scrollable entry
 * list and the coin total. All layout lives in a fixed logical coordinate space, which a
 * LogicalViewport scales and offsets onto the real screen. Categories, entries and the coin
 * balance are read from ShopClient every frame. Selection is kept as indices into those lists, and
 * scrolling as offsets in logical pixels. Rendering and the mouse handlers call the same layout
 * helpers, so what is clicked always matches what is drawn; a buy click ends in a ShopBuyPacket.
 */
package com.talvario.cobblemonminigames.shop.client

import com.talvario.cobblemonminigames.client.sound.ArcadeSoundClient
import com.talvario.cobblemonminigames.client.ui.CompactNumberFormatter
import com.talvario.cobblemonminigames.client.ui.core.LogicalViewport
import com.talvario.cobblemonminigames.client.ui.drawArcadeBackdrop
import com.talvario.cobblemonminigames.client.ui.notification.ArcadeNotificationManager
import com.talvario.cobblemonminigames.client.ui.renderIsolatedItemIcon
import com.talvario.cobblemonminigames.client.ui.theme.ArcadeTheme
import com.talvario.cobblemonminigames.client.ui.widget.UiTooltip
import com.talvario.cobblemonminigames.home.ArcadeViewActionPacket
import com.talvario.cobblemonminigames.shop.PokemonAward
import com.talvario.cobblemonminigames.shop.model.ItemEntry
import com.talvario.cobblemonminigames.shop.model.PokemonEntry
import com.talvario.cobblemonminigames.shop.model.RewardRarity
import com.talvario.cobblemonminigames.shop.model.ShopCategory
import com.talvario.cobblemonminigames.shop.model.ShopEntry
import com.talvario.cobblemonminigames.shop.model.ShopSubcategory
import com.talvario.cobblemonminigames.shop.model.purchaseKey
import com.talvario.cobblemonminigames.shop.network.ShopBuyPacket
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Species
import dev.architectury.networking.NetworkManager
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/**
 * Holds the selection and scroll state between frames, and recomputes every position on demand
 * from the window rectangle and the companion constants. The back button is drawn and clickable
 * only when showBack is true.
 */
@OnlyIn(Dist.CLIENT)
class ShopScreen(private val showBack: Boolean) : Screen(Component.translatable("text.cobblemonminigames.shop.title")) {
    /**
     * The window starts at the left and top overhangs, not at zero, so the logical space has room
     * for the side tabs and the back button left of it and for the floating title above it.
     */
    private var windowX = 0
    private var windowY = 0
    private var windowWidth = 0
    private var windowHeight = 0
    private var selectedTab = 0
    /**
     * Index into the current category's subcategories; each tab change resets it to 0.
     */
    private var selectedSubcategory = 0
    /**
     * Pixel offset of the entry list, kept between 0 and maxScroll(); SCROLL_STEP moves it by one
     * full row.
     */
    private var scrollOffset = 0
    private var subcategoryScrollOffset = 0
    private var hoveredTabIndex = -1
    /**
     * Starting at -RESULT_FEEDBACK_TICKS places the last result that many ticks before tick 0.
     */
    private var lastResultMessageTick = -RESULT_FEEDBACK_TICKS
    private var localTick = 0
    private val viewport = LogicalViewport(SCREEN_MARGIN, MIN_SCALE, MAX_SCALE)
    /**
     * Pokemon display stacks are cached per entry, while item stacks are rebuilt on every call;
     * onRegistrySynced empties the cache.
     */
    private val pokemonStackCache = mutableMapOf<PokemonEntry, ItemStack>()

    private val renderScale: Float get() = viewport.scale
    private val originX: Int get() = viewport.originX
    private val originY: Int get() = viewport.originY

    /**
     * Resets every index and scroll offset to the start and drops the cached Pokemon stacks, so
     * nothing from the previous registry is used against the new lists.
     */
    fun onRegistrySynced() {
        selectedTab = 0
        selectedSubcategory = 0
        scrollOffset = 0
        subcategoryScrollOffset = 0
        pokemonStackCache.clear()
    }

    /**
     * The rarity sound plays only on success, but the result tick is recorded for every result.
     */
    fun onBuyResult(success: Boolean, rarity: RewardRarity) {
        if (success) ArcadeSoundClient.play(rarity.sound.get())
        lastResultMessageTick = localTick
    }

    /**
     * Sizes the window and fits it to the screen. The height grows past MIN_WINDOW_HEIGHT only
     * when the tabs need more room: 5 tabs need 14*2 + 5*30 + 4*4 = 194, so the height stays 234;
     * 7 tabs need 28 + 210 + 24 = 262.
     */
    override fun init() {
        windowWidth = MAX_WINDOW_WIDTH
        val tabs = ShopClient.categories().size
        val tabsRequired = if (tabs == 0) 0 else TAB_FIRST_OFFSET * 2 + tabs * TAB_SOURCE_WIDTH + (tabs - 1) * TAB_GAP
        windowHeight = max(MIN_WINDOW_HEIGHT, tabsRequired)
        windowX = LEFT_OVERHANG
        windowY = TOP_OVERHANG
        // With the minimum height the logical area is 24 + 400 + 4 = 428 wide and 12 + 234 + 12 =
        // 258 high; the viewport scales this between MIN_SCALE and MAX_SCALE.
        val logicalWidth = LEFT_OVERHANG + windowWidth + RIGHT_OVERHANG
        val logicalHeight = TOP_OVERHANG + windowHeight + BOTTOM_OVERHANG
        viewport.update(width, height, logicalWidth, logicalHeight)
        // Scroll offsets are clamped again because the resized layout can lower both maxima.
        scrollOffset = scrollOffset.coerceIn(0, maxScroll())
        subcategoryScrollOffset = subcategoryScrollOffset.coerceIn(0, maxSubcategoryScroll())
    }

    private fun toLogicalX(screenX: Int) = viewport.toLogicalX(screenX)
    private fun toLogicalY(screenY: Int) = viewport.toLogicalY(screenY)

    private fun enableScissorLogical(graphics: GuiGraphics, x1: Int, y1: Int, x2: Int, y2: Int) {
        viewport.enableScissor(graphics, x1, y1, x2, y2)
    }

    override fun tick() {
        super.tick()
        localTick += 1
    }

    override fun isPauseScreen(): Boolean = false

    override fun renderBackground(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // All backdrop painting happens in render().
    }

    /**
     * The mouse is converted to logical coordinates once per frame, and every widget below is
     * drawn and hit-tested in that space.
     */
    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Drawn in raw screen space, before the logical transform is applied.
        graphics.drawArcadeBackdrop()

        val lx = toLogicalX(mouseX)
        val ly = toLogicalY(mouseY)

        // Everything between push and pop is drawn at logical coordinates, then translated to the
        // viewport origin and scaled.
        graphics.pose().pushPose()
        graphics.pose().translate(originX.toFloat(), originY.toFloat(), 0f)
        graphics.pose().scale(renderScale, renderScale, 1f)

        // Tabs are drawn before the panel, so the panel paints over any part of a tab that lies
        // inside the window.
        drawSideTabs(graphics)
        ArcadeTheme.drawPanel(graphics, windowX, windowY, windowWidth, windowHeight)
        drawDecorations(graphics)
        renderContentSections(graphics)
        renderSubcategoryButtons(graphics, lx, ly)
        renderItems(graphics, lx, ly, partialTick)
        drawChrome(graphics)
        renderBackButton(graphics)
        // The hover index is worked out after the widgets are drawn and read straight away by the
        // tooltip, which comes last so it sits on top.
        updateHoveredTab(lx, ly)
        renderTabTooltip(graphics, lx, ly, partialTick)

        graphics.pose().popPose()

        // Notifications are drawn after the pop, in unscaled screen space, across the full screen
        // width.
        ArcadeNotificationManager.render(graphics, width, partialTick)
    }

    private fun drawSideTabs(graphics: GuiGraphics) {
        val categories = ShopClient.categories()
        if (categories.isEmpty()) return
        categories.forEachIndexed { index, category ->
            val selected = index == selectedTab
            // drawWindowTab draws the tab at its offset along the left edge and returns the area
            // where its icon belongs.
            val iconArea = ArcadeTheme.drawWindowTab(
                graphics = graphics,
                windowX = windowX,
                windowY = windowY,
                windowWidth = windowWidth,
                windowHeight = windowHeight,
                offset = tabOffsetFor(index),
                active = selected,
                side = ArcadeTheme.WindowTabSide.LEFT,
            )
            val icon = iconItemStack(category.iconItemId)
            val drawIcon = {
                renderTabIcon(graphics, icon, iconArea)
            }
            // The selected tab's icon is drawn without clipping. An inactive tab's icon is clipped
            // to the strip from logical x 0 to windowX.
            if (selected) {
                drawIcon()
            } else {
                // Clip to the area left of the window so the inactive tab icon only shows outside it.
                enableScissorLogical(graphics, 0, iconArea.y, windowX, iconArea.y + iconArea.height)
                drawIcon()
                graphics.disableScissor()
            }
        }
    }

    /**
     * Shrinks the icon to fit the area without going below 1 pixel. For a 12x20 area the size is
     * 12 and the scale is 0.75, with offsets of 0 in x and 4 in y to center it.
     */
    private fun renderTabIcon(graphics: GuiGraphics, stack: ItemStack, iconArea: ArcadeTheme.WindowTabIconArea) {
        val iconSize = min(ICON_SIZE, min(iconArea.width, iconArea.height)).coerceAtLeast(1)
        val iconX = iconArea.x + (iconArea.width - iconSize) / 2
        val iconY = iconArea.y + (iconArea.height - iconSize) / 2
        val scale = iconSize.toFloat() / ICON_SIZE.toFloat()
        graphics.renderIsolatedItemIcon(stack, iconX, iconY, scale = scale)
    }

    /**
     * Uses half-open ranges on each tab hitbox; if two hitboxes overlap, the higher index wins
     * because the loop overwrites earlier matches.
     */
    private fun updateHoveredTab(mouseX: Int, mouseY: Int) {
        hoveredTabIndex = -1
        ShopClient.categories().forEachIndexed { index, _ ->
            val hit = tabHitbox(index)
            if (mouseX in hit.x until hit.x + hit.width && mouseY in hit.y until hit.y + hit.height) {
                hoveredTabIndex = index
            }
        }
    }

    /**
     * The tooltip sits 10 pixels right of and above the cursor and shows the category name as
     * literal text.
     */
    private fun renderTabTooltip(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        val index = hoveredTabIndex
        if (index < 0) return
        val category = ShopClient.categories().getOrNull(index) ?: return
        UiTooltip(mouseX + 10, mouseY - 10, Component.literal(category.name)).render(graphics, mouseX, mouseY, partialTick)
    }

    /**
     * Draws only the buttons that overlap the visible strip, inside a scissor, and then a
     * scrollbar when the column overflows.
     */
    private fun renderSubcategoryButtons(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val subs = currentSubcategories()
        if (subs.isEmpty()) return
        val top = subcategoryY()
        val areaHeight = subcategoryAreaHeight()
        val bottom = top + areaHeight
        val scrollable = maxSubcategoryScroll() > 0
        val layout = subcategoryLayout()
        enableScissorLogical(graphics, subcategoryX(), top, subcategoryX() + subcategoryWidth(), bottom)
        subs.forEachIndexed { index, sub ->
            val entry = layout[index]
            val y = top + entry.offset - subcategoryScrollOffset
            // Buttons wholly above or below the strip are skipped; partly visible ones are drawn
            // and cut off by the scissor.
            if (y + entry.height <= top || y >= bottom) return@forEachIndexed
            val active = index == selectedSubcategory
            // The hover test also requires the mouse to be inside the strip, so a button's clipped
            // part never highlights.
            val hovered = mouseY in top until bottom && inside(mouseX, mouseY, subcategoryX(), y, subcategoryWidth(), entry.height)
            ArcadeTheme.drawButton(graphics, subcategoryX(), y, subcategoryWidth(), entry.height, hovered, !active)
            val lines = wrapNameLines(sub.name, subcategoryWidth() - SUB_BUTTON_TEXT_PADDING * 2)
            val lineHeight = font.lineHeight
            // Text height counts NAME_LINE_SPACING only between lines. With two lines of height 9
            // it is 2*9 + 1 = 19, and an empty list gives 0.
            val textHeight = lines.size * lineHeight + (lines.size - 1).coerceAtLeast(0) * NAME_LINE_SPACING
            var textY = ArcadeTheme.centeredTextY(y, entry.height, textHeight)
            for (line in lines) {
                val text = Component.literal(line).visualOrderText
                val textX = subcategoryX() + (subcategoryWidth() - font.width(text)) / 2
                graphics.drawString(font, text, textX, textY, ArcadeTheme.PANEL_TEXT_COLOR, false)
                textY += lineHeight + NAME_LINE_SPACING
            }
        }
        graphics.disableScissor()
        if (scrollable) {
            val contentHeight = subcategoryContentHeight()
            // The thumb is sized by the ratio of visible to total height, with a floor of 16. With
            // an area of 150 and content of 300 the thumb is 75, the maximum scroll is 150, and an
            // offset of 75 puts the thumb at top + 75*75/150 = top + 37.
            val thumbHeight = (areaHeight * areaHeight / contentHeight).coerceIn(16, areaHeight)
            // This division runs only when scrollable is true, so maxSubcategoryScroll() is above
            // zero here.
            val thumbY = top + subcategoryScrollOffset * (areaHeight - thumbHeight) / maxSubcategoryScroll()
            ArcadeTheme.drawVerticalScrollbar(
                graphics = graphics,
                x = subcategoryScrollbarX(),
                y = top,
                width = SCROLLBAR_WIDTH,
                height = areaHeight,
                thumbY = thumbY,
                thumbHeight = thumbHeight,
                style = ArcadeTheme.ScrollbarStyle.DARK,
            )
        }
    }

    private fun renderItems(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        enableScissorLogical(graphics, listX(), listY(), listX() + listWidth(), listY() + listHeight())
        visibleRows().forEach { row ->
            renderRow(graphics, mouseX, mouseY, partialTick, row.entry, row.y)
        }
        graphics.disableScissor()

        // Content height counts ROW_HEIGHT per entry. With 10 entries (340) and a list height of
        // 180 the thumb is 180*180/340 = 95, and the maximum scroll is 160.
        if (maxScroll() > 0) {
            val scrollHeight = listHeight()
            val contentHeight = currentEntries().size * ROW_HEIGHT
            val thumbHeight = (scrollHeight * scrollHeight / contentHeight).coerceIn(16, scrollHeight)
            val thumbY = listY() + scrollOffset * (scrollHeight - thumbHeight) / maxScroll()
            ArcadeTheme.drawVerticalScrollbar(
                graphics = graphics,
                x = scrollbarX(),
                y = listY(),
                width = SCROLLBAR_WIDTH,
                height = scrollHeight,
                thumbY = thumbY,
                thumbHeight = thumbHeight,
                style = ArcadeTheme.ScrollbarStyle.DARK,
            )
        }
    }

    /**
     * Splits a row into an item frame on the left, a text frame in the middle and a buy button on
     * the right. The button is centered vertically: rowY + (30 - 22) / 2 = rowY + 4.
     */
    private fun renderRow(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float, entry: ShopEntry, rowY: Int) {
        val x = listX()
        val rowHeight = ROW_CONTENT_HEIGHT
        val itemFrameX = x
        val textFrameX = itemFrameX + ITEM_FRAME_SIZE + ROW_INNER_GAP
        val buyX = x + listWidth() - BUY_BUTTON_SIZE
        val buyY = rowY + (rowHeight - BUY_BUTTON_SIZE) / 2
        val textFrameWidth = (buyX - ROW_INNER_GAP - textFrameX).coerceAtLeast(0)
        // canBuy only decides how the buy button is drawn; mouseClicked repeats the same coin
        // check before sending anything.
        val canBuy = ShopClient.coins() >= entry.price

        ArcadeTheme.drawFrameLight(graphics, itemFrameX, rowY, ITEM_FRAME_SIZE, ITEM_FRAME_SIZE)
        ArcadeTheme.drawFrameLight(graphics, textFrameX, rowY, textFrameWidth, rowHeight)
        renderEntryIcon(graphics, entry, itemFrameX, rowY, ITEM_FRAME_SIZE)

        val textX = textFrameX + TEXT_FRAME_PADDING
        val textRight = textFrameX + textFrameWidth - TEXT_FRAME_PADDING
        val priceText = CompactNumberFormatter.format(entry.price)
        val priceWidth = ArcadeTheme.CurrencyIconSize.MINI.width + PRICE_ICON_GAP + font.width(priceText)
        // The price is right-aligned inside the text frame, and the name gets whatever width is
        // left before it, at least 1.
        val priceX = textRight - priceWidth
        val nameWidth = (priceX - TEXT_PRICE_GAP - textX).coerceAtLeast(1)
        val displayName = entryDisplayName(entry).string
        val nameLines = wrapNameLines(displayName, nameWidth)
        val lineHeight = font.lineHeight
        val nameTextHeight = nameLines.size * lineHeight + (nameLines.size - 1).coerceAtLeast(0) * NAME_LINE_SPACING
        // The wrapped name block is centered vertically in the row, while the price and coin icon
        // are each centered on their own height.
        var nameY = rowY + (rowHeight - nameTextHeight) / 2
        for (line in nameLines) {
            graphics.drawString(font, line, textX, nameY, ArcadeTheme.PANEL_TEXT_COLOR, false)
            nameY += lineHeight + NAME_LINE_SPACING
        }

        val coinY = rowY + (rowHeight - ArcadeTheme.CurrencyIconSize.MINI.height) / 2
        val textY = rowY + (rowHeight - lineHeight) / 2
        ArcadeTheme.drawCurrencyIcon(graphics, priceX, coinY, ArcadeTheme.CurrencyIconSize.MINI)
        graphics.drawString(font, priceText, priceX + ArcadeTheme.CurrencyIconSize.MINI.width + PRICE_ICON_GAP, textY, ArcadeTheme.PANEL_TEXT_COLOR, false)
        ArcadeTheme.drawBuyButton(graphics, buyX, buyY, BUY_BUTTON_SIZE, canBuy)
    }

    private fun renderEntryIcon(graphics: GuiGraphics, entry: ShopEntry, frameX: Int, frameY: Int, frameSize: Int) {
        val stack = entryIconStack(entry)
        // Centers the 16-pixel icon in the frame; in a 30-pixel frame that is an offset of (30 -
        // 16) / 2 = 7 on both axes.
        val iconX = frameX + (frameSize - ICON_SIZE) / 2
        val iconY = frameY + (frameSize - ICON_SIZE) / 2
        graphics.renderIsolatedItemIcon(stack, iconX, iconY)
    }

    private fun entryIconStack(entry: ShopEntry): ItemStack = when (entry) {
        is PokemonEntry -> pokemonStackCache.getOrPut(entry) { entryItemStack(entry) }
        is ItemEntry -> entryItemStack(entry)
    }

    /**
     * Wraps greedily at whitespace into at most NAME_MAX_LINES lines. A width of zero or less
     * gives an empty list, and text that already fits is returned whole, so an empty name comes
     * back as one empty line.
     */
    private fun wrapNameLines(text: String, maxWidth: Int): List<String> {
        if (maxWidth <= 0) return emptyList()
        if (font.width(text) <= maxWidth) return listOf(text)
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val lines = mutableListOf<String>()
        var current = ""
        var wordIndex = 0
        while (wordIndex < words.size && lines.size < NAME_MAX_LINES) {
            val word = words[wordIndex]
            val candidate = if (current.isEmpty()) word else "$current $word"
            // The first word of a line is always taken, even if it alone is too wide; the map
            // below then shortens it with ellipsize.
            if (current.isEmpty() || font.width(candidate) <= maxWidth) {
                current = candidate
                wordIndex += 1
            } else {
                lines += current
                current = ""
            }
        }
        if (current.isNotEmpty() && lines.size < NAME_MAX_LINES) {
            lines += current
            current = ""
        }
        // With words A, B, C, D where no two fit together, the lines are A and B and the loop
        // stops at wordIndex 2, so clipped is true.
        val clipped = wordIndex < words.size || current.isNotEmpty()
        val fitted = lines.map { line ->
            if (font.width(line) <= maxWidth) line else ellipsize(line, maxWidth)
        }.toMutableList()
        if (clipped && fitted.isNotEmpty()) {
            // When words were left over, the last line goes through ellipsize again; that call
            // only changes a line that is wider than maxWidth.
            fitted[fitted.lastIndex] = ellipsize(fitted.last(), maxWidth)
        }
        return fitted
    }

    private fun ellipsize(text: String, maxWidth: Int): String {
        if (font.width(text) <= maxWidth) return text
        val ellipsis = "..."
        // When not even the ellipsis fits, the part of the ellipsis that does fit is returned.
        // Otherwise the text is cut to leave room for the ellipsis, which is then appended.
        if (maxWidth <= font.width(ellipsis)) return font.plainSubstrByWidth(ellipsis, maxWidth)
        return font.plainSubstrByWidth(text, (maxWidth - font.width(ellipsis)).coerceAtLeast(0)) + ellipsis
    }

    private fun renderContentSections(graphics: GuiGraphics) {
        ArcadeTheme.drawFrameDark(graphics, subcategoryFrameX(), subcategoryFrameY(), subcategoryFrameWidth(), subcategoryFrameHeight())
        ArcadeTheme.drawFrameDark(graphics, listFrameX(), listFrameY(), listFrameWidth(), listFrameHeight())
    }

    private fun drawChrome(graphics: GuiGraphics) {
        ArcadeTheme.drawFloatingTitle(graphics, windowX, windowY, windowWidth)
        val titleText = title.visualOrderText
        val titleX = windowX + (windowWidth - font.width(titleText)) / 2
        // The title bar straddles the window's top edge: it starts TITLE_FLOAT_HEIGHT/2 above
        // windowY, and the text is centered inside it.
        val titleY = windowY - ArcadeTheme.TITLE_FLOAT_HEIGHT / 2 + ArcadeTheme.centeredTextY(0, ArcadeTheme.TITLE_FLOAT_HEIGHT, font.lineHeight)
        graphics.drawString(font, titleText, titleX, titleY, ArcadeTheme.PANEL_TEXT_COLOR, false)
        drawTotalFloating(graphics)
    }

    /**
     * Lays out padding, label, gap, amount, gap, coin icon and padding from left to right. The box
     * is right-aligned with the list frame and centered on the window's bottom edge.
     */
    private fun drawTotalFloating(graphics: GuiGraphics) {
        val label = "Total"
        val amount = CompactNumberFormatter.format(ShopClient.coins())
        val labelWidth = font.width(label)
        val amountWidth = font.width(amount)
        // For a label 25 wide and an amount 20 wide this is 8*2 + 25 + 4 + 20 + 4 + the icon
        // width.
        val floatingWidth = TOTAL_PADDING_X * 2 + labelWidth + TOTAL_GAP + amountWidth + TOTAL_GAP + ArcadeTheme.CurrencyIconSize.MINI.width
        val floatingHeight = TOTAL_FLOAT_HEIGHT
        val floatingX = listFrameX() + listFrameWidth() - floatingWidth
        val floatingY = windowY + windowHeight - TOTAL_FLOAT_HEIGHT / 2
        ArcadeTheme.drawFrameFloating(graphics, floatingX, floatingY, floatingWidth, floatingHeight)
        val textY = ArcadeTheme.centeredTextY(floatingY, floatingHeight, font.lineHeight)
        var cursorX = floatingX + TOTAL_PADDING_X
        graphics.drawString(font, label, cursorX, textY, ArcadeTheme.PANEL_TEXT_COLOR, false)
        cursorX += labelWidth + TOTAL_GAP
        graphics.drawString(font, amount, cursorX, textY, ArcadeTheme.PANEL_TEXT_COLOR, false)
        cursorX += amountWidth + TOTAL_GAP
        ArcadeTheme.drawCurrencyIcon(
            graphics,
            cursorX,
            floatingY + (floatingHeight - ArcadeTheme.CurrencyIconSize.MINI.height) / 2,
            ArcadeTheme.CurrencyIconSize.MINI,
        )
    }

    /**
     * Both star lines sit centered in their 17-high decoration rows, (17 - 5) / 2 = 6 pixels below
     * the top of each row.
     */
    private fun drawDecorations(graphics: GuiGraphics) {
        ArcadeTheme.drawDecorationLine(graphics, decorationX(), topDecorationY(), decorationWidth(), ArcadeTheme.Decoration.STAR_LIGHT, 5)
        ArcadeTheme.drawDecorationLine(graphics, decorationX(), bottomDecorationY(), decorationWidth(), ArcadeTheme.Decoration.STAR_LIGHT, 5)
    }

    private fun renderBackButton(graphics: GuiGraphics) {
        if (!showBack) return
        // backX and backY center the button on the window's top-left corner.
        ArcadeTheme.drawBackButton(graphics, backX(), backY(), BACK_BUTTON_SIZE)
    }

    /**
     * Only the left button is handled here. Hit tests run in a fixed order: back button, tabs,
     * subcategory buttons, list scrollbar, buy buttons. The first hit consumes the click.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button)
        val x = toLogicalX(mouseX.toInt())
        val y = toLogicalY(mouseY.toInt())
        if (showBack && inside(x, y, backX(), backY(), BACK_BUTTON_SIZE, BACK_BUTTON_SIZE)) {
            NetworkManager.sendToServer(ArcadeViewActionPacket(ArcadeViewActionPacket.ACTION_SHOP_HOME))
            return true
        }
        ShopClient.categories().forEachIndexed { index, _ ->
            val hit = tabHitbox(index)
            if (inside(x, y, hit.x, hit.y, hit.width, hit.height)) {
                // Choosing a different tab resets the subcategory and both scroll offsets;
                // clicking the tab that is already selected changes nothing but still consumes the
                // click.
                if (selectedTab != index) {
                    selectedTab = index
                    selectedSubcategory = 0
                    scrollOffset = 0
                    subcategoryScrollOffset = 0
                }
                return true
            }
        }
        val subTop = subcategoryY()
        val subBottom = subTop + subcategoryAreaHeight()
        // Subcategory clicks count only inside the visible strip, so the clipped parts of buttons
        // above or below it cannot be selected.
        if (y in subTop until subBottom) {
            val subLayout = subcategoryLayout()
            currentSubcategories().forEachIndexed { index, _ ->
                val entry = subLayout[index]
                val sy = subTop + entry.offset - subcategoryScrollOffset
                if (sy + entry.height <= subTop || sy >= subBottom) return@forEachIndexed
                if (inside(x, y, subcategoryX(), sy, subcategoryWidth(), entry.height)) {
                    // Switching subcategory resets only the entry list scroll; the subcategory
                    // column keeps its position.
                    if (selectedSubcategory != index) {
                        selectedSubcategory = index
                        scrollOffset = 0
                    }
                    return true
                }
            }
        }

        // The click zone is SCROLLBAR_THUMB_WIDTH (9) wide and starts SCROLLBAR_THUMB_OVERHANG (2)
        // left of the track, so it is easier to hit than the 5-pixel bar.
        if (inside(x, y, scrollbarX() - SCROLLBAR_THUMB_OVERHANG, listY(), SCROLLBAR_THUMB_WIDTH, listHeight()) && maxScroll() > 0) {
            val along = (y - listY()).coerceIn(0, listHeight())
            // Jumps in proportion to the click position: with a list height of 180 and a maximum
            // scroll of 160, a click 90 pixels down gives an offset of 80.
            scrollOffset = (along * maxScroll() / listHeight()).coerceIn(0, maxScroll())
            return true
        }
        visibleRows().forEach { row ->
            val buyX = listX() + listWidth() - BUY_BUTTON_SIZE
            val buyY = row.y + (ROW_CONTENT_HEIGHT - BUY_BUTTON_SIZE) / 2
            if (inside(x, y, buyX, buyY, BUY_BUTTON_SIZE, BUY_BUTTON_SIZE)) {
                // A click on an unaffordable buy button is still consumed, but nothing is sent.
                if (ShopClient.coins() >= row.entry.price) buy(row.index)
                return true
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun onClose() {
        // The close action is sent to the server before the screen itself closes.
        NetworkManager.sendToServer(ArcadeViewActionPacket(ArcadeViewActionPacket.ACTION_CLOSE))
        super.onClose()
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        val mx = toLogicalX(mouseX.toInt())
        val my = toLogicalY(mouseY.toInt())
        // A positive wheel amount scrolls up and a negative one down; a sideways-only event (0)
        // moves nothing. The step is fixed, whatever the size of the wheel movement.
        val direction = if (verticalAmount > 0.0) -1 else if (verticalAmount < 0.0) 1 else 0
        // The subcategory column takes the wheel only when it can scroll; if not, the event falls
        // through to the list check, which fails because the column lies outside the list, and
        // goes to super.
        if (inside(mx, my, subcategoryX(), subcategoryY(), subcategoryWidth(), subcategoryAreaHeight())) {
            if (maxSubcategoryScroll() > 0) {
                subcategoryScrollOffset = (subcategoryScrollOffset + direction * SUB_BUTTON_SCROLL_STEP).coerceIn(0, maxSubcategoryScroll())
                return true
            }
        }
        if (!inside(mx, my, listX(), listY(), listWidth(), listHeight())) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
        }
        // Inside the list the event is always consumed, even when maxScroll() is 0 and the clamp
        // leaves the offset at 0.
        scrollOffset = (scrollOffset + direction * SCROLL_STEP).coerceIn(0, maxScroll())
        return true
    }

    /**
     * Resolves the entry by its index in the full entry list, not in the visible rows, and returns
     * without sending if the category, subcategory or entry no longer exists.
     */
    private fun buy(entryIndex: Int) {
        val category = currentCategory() ?: return
        val subcategory = currentSubcategories().getOrNull(selectedSubcategory) ?: return
        val entry = subcategory.entries.getOrNull(entryIndex) ?: return
        // The packet names the entry by category id, subcategory name and purchase key, not by
        // index.
        NetworkManager.sendToServer(ShopBuyPacket(category.id, subcategory.name, entry.purchaseKey()))
    }

    /**
     * Tabs are spaced 34 pixels apart (30 + 4), starting 14 down from the window top: index 0 at
     * 14, index 1 at 48.
     */
    private fun tabOffsetFor(index: Int): Int = TAB_FIRST_OFFSET + index * (TAB_SOURCE_WIDTH + TAB_GAP)

    /**
     * The hitbox covers only the part of the tab left of windowX: 24 pixels for the selected tab
     * and 17 for the others, each 30 high.
     */
    private fun tabHitbox(index: Int): ArcadeTheme.WindowTabIconArea {
        val visibleExtent = if (index == selectedTab) TAB_ACTIVE_VISIBLE_EXTENT else TAB_INACTIVE_VISIBLE_EXTENT
        return ArcadeTheme.WindowTabIconArea(
            x = windowX - visibleExtent,
            y = windowY + tabOffsetFor(index),
            width = visibleExtent,
            height = TAB_SOURCE_WIDTH
        )
    }

    /**
     * Keeps every row that overlaps the list area, including rows that touch its edges. With a
     * scroll of 50, row 1 has rowY = top + 34 - 50 = top - 16 and still shows its lower 18 pixels.
     */
    private fun visibleRows(): List<VisibleRow> {
        val listTop = listY()
        val listBottom = listTop + listHeight()
        return currentEntries().mapIndexedNotNull { index, entry ->
            val rowY = listTop + index * ROW_HEIGHT - scrollOffset
            if (rowY + ROW_HEIGHT < listTop || rowY > listBottom) null else VisibleRow(entry, rowY, index)
        }
    }

    private fun currentCategory(): ShopCategory? = ShopClient.categories().getOrNull(selectedTab)

    private fun currentSubcategories() = currentCategory()?.subcategories.orEmpty()

    private fun currentEntries(): List<ShopEntry> = currentSubcategories().getOrNull(selectedSubcategory)?.entries.orEmpty()

    /**
     * The gap below the last row counts toward the content height, so the list can scroll until
     * that gap reaches the bottom.
     */
    private fun maxScroll() = max(0, currentEntries().size * ROW_HEIGHT - listHeight())

    private fun entryDisplayName(entry: ShopEntry): Component = when (entry) {
        is ItemEntry -> {
            val stack = entryItemStack(entry)
            // An item with quantity above 1 gets a suffix, for example "Name x3"; otherwise a copy
            // of the stack's hover name is used.
            if (entry.quantity > 1) Component.literal("${stack.hoverName.string} x${entry.quantity}") else stack.hoverName.copy()
        }
        is PokemonEntry -> {
            val species = lookupSpecies(entry.id)
            // When the species cannot be found, the raw id is shown instead of a species name.
            val speciesName = species?.name ?: entry.id
            val shiny = if (entry.shiny) " (Shiny)" else ""
            val aspectLabel = configuredAspectName(species, entry.aspect)?.let { " ($it)" } ?: ""
            // Produces names such as "Name Lv. 5 (Shiny) (Sea Side)"; the shiny and aspect parts
            // appear only when they apply.
            Component.literal("$speciesName Lv. ${entry.level}$shiny$aspectLabel")
        }
    }

    /**
     * A blank aspect gives null, which means no label. Otherwise the first non-standard form that
     * lists the aspect supplies its name, if the name is not blank. If no form matches, the aspect
     * text itself is formatted.
     */
    private fun configuredAspectName(species: Species?, configuredAspect: String): String? {
        val aspect = configuredAspect.trim().takeIf { it.isNotEmpty() } ?: return null
        val standardForm = species?.standardForm
        val form = species?.forms
            ?.asSequence()
            ?.filterNot { it == standardForm }
            ?.firstOrNull { aspect in it.aspects }
            ?.name
            ?.takeIf { it.isNotBlank() }
        return formatAspectName(form ?: aspect)
    }

    /**
     * Splits on hyphens, underscores and whitespace, lowercases each word and capitalizes its
     * first letter: "SEA_side-form" becomes "Sea Side Form".
     */
    private fun formatAspectName(value: String): String {
        return value.trim()
            .split(Regex("[-_\\s]+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ") { word ->
                val lower = word.lowercase(Locale.ROOT)
                lower.replaceFirstChar { it.uppercaseChar() }
            }
    }

    private fun entryItemStack(entry: ShopEntry): ItemStack = when (entry) {
        is ItemEntry -> {
            // An id that fails to parse, or one that resolves to air, yields an empty stack. The
            // count is raised to at least 1.
            val id = runCatching { ResourceLocation.parse(entry.id) }.getOrNull()
            val item = id?.let { BuiltInRegistries.ITEM.get(it) }?.takeIf { it != Items.AIR }
            if (item != null) ItemStack(item, entry.quantity.coerceAtLeast(1)) else ItemStack.EMPTY
        }
        is PokemonEntry -> PokemonAward.displayStack(entry) ?: ItemStack(Items.POPPY)
    }

    private fun lookupSpecies(id: String): Species? {
        val resource = runCatching { ResourceLocation.parse(id) }.getOrNull() ?: return null
        // Tries the full identifier first, then looks up the path alone as a species name.
        return PokemonSpecies.getByIdentifier(resource) ?: PokemonSpecies.getByName(resource.path)
    }

    /**
     * Category icons fall back to stone when the id fails to parse or resolves to air, so a tab is
     * never drawn without an icon.
     */
    private fun iconItemStack(itemId: String): ItemStack {
        val id = runCatching { ResourceLocation.parse(itemId) }.getOrNull() ?: return ItemStack(Items.STONE)
        val item = BuiltInRegistries.ITEM.get(id)?.takeIf { it != Items.AIR } ?: Items.STONE
        return ItemStack(item)
    }

    /**
     * Half-open on both axes: the right and bottom edges are outside.
     */
    private fun inside(mouseX: Int, mouseY: Int, x: Int, y: Int, width: Int, height: Int): Boolean =
        mouseX in x until x + width && mouseY in y until y + height

    private fun decorationX() = windowX + ArcadeTheme.WINDOW_PADDING + DECORATION_ROW_PADDING
    private fun decorationWidth() = windowWidth - (ArcadeTheme.WINDOW_PADDING + DECORATION_ROW_PADDING) * 2
    private fun topDecorationRowY() = windowY + ArcadeTheme.WINDOW_PADDING
    private fun bottomDecorationRowY() = windowY + windowHeight - ArcadeTheme.WINDOW_PADDING - DECORATION_ROW_HEIGHT
    private fun topDecorationY() = topDecorationRowY() + (DECORATION_ROW_HEIGHT - DECORATION_SIZE) / 2
    private fun bottomDecorationY() = bottomDecorationRowY() + (DECORATION_ROW_HEIGHT - DECORATION_SIZE) / 2
    /**
     * Content runs between the two decoration rows; with CONTENT_GAP at 0 it touches both rows.
     */
    private fun contentTop() = topDecorationRowY() + DECORATION_ROW_HEIGHT + CONTENT_GAP
    private fun contentBottom() = bottomDecorationRowY() - CONTENT_GAP

    private fun backX() = windowX - BACK_BUTTON_SIZE / 2
    private fun backY() = windowY - BACK_BUTTON_SIZE / 2

    private fun subcategoryFrameX() = contentX()
    private fun subcategoryFrameY() = contentTop()
    /**
     * 6 + 74 + 6 = 86 pixels wide. The frame takes the list frame's height, so both frames share
     * their top and bottom edges.
     */
    private fun subcategoryFrameWidth() = SECTION_PADDING + subcategoryWidth() + SECTION_PADDING
    private fun subcategoryFrameHeight() = listFrameHeight()
    private fun subcategoryX() = subcategoryFrameX() + SECTION_PADDING
    private fun subcategoryY() = subcategoryFrameY() + SECTION_PADDING
    private fun subcategoryWidth() = SUB_BUTTON_WIDTH
    /**
     * Clamped at zero so a very short frame gives an empty strip instead of a negative height.
     */
    private fun subcategoryAreaHeight() = (subcategoryFrameHeight() - SECTION_PADDING * 2).coerceAtLeast(0)

    /**
     * Every extra wrapped line adds one line height plus spacing: with a line height of 9, a
     * two-line name gives 18 + 10 = 28. A name that wraps to nothing still counts as one line.
     */
    private fun subcategoryButtonHeight(sub: ShopSubcategory): Int {
        val lines = wrapNameLines(sub.name, subcategoryWidth() - SUB_BUTTON_TEXT_PADDING * 2).size.coerceAtLeast(1)
        return SUB_BUTTON_MIN_HEIGHT + (lines - 1) * (font.lineHeight + NAME_LINE_SPACING)
    }

    /**
     * Stacks the buttons with SUB_BUTTON_GAP between them: heights of 18, 28 and 18 give offsets
     * of 0, 22 and 54, for a content height of 72.
     */
    private fun subcategoryLayout(): List<SubLayout> {
        var offset = 0
        return currentSubcategories().map { sub ->
            val height = subcategoryButtonHeight(sub)
            SubLayout(offset, height).also { offset += height + SUB_BUTTON_GAP }
        }
    }

    private fun subcategoryContentHeight(): Int {
        val layout = subcategoryLayout()
        return if (layout.isEmpty()) 0 else layout.last().offset + layout.last().height
    }

    private fun maxSubcategoryScroll() = max(0, subcategoryContentHeight() - subcategoryAreaHeight())

    /**
     * The column's scrollbar sits 1 pixel right of the buttons, inside the frame's 6-pixel right
     * padding.
     */
    private fun subcategoryScrollbarX() = subcategoryX() + subcategoryWidth() + 1

    private fun listFrameX() = subcategoryFrameX() + subcategoryFrameWidth() + SECTION_GAP
    private fun listFrameY() = contentTop()
    private fun listFrameWidth() = contentX() + contentWidth() - listFrameX()
    /**
     * The minimum of two paddings keeps listHeight() and subcategoryAreaHeight() from going
     * negative.
     */
    private fun listFrameHeight() = (contentBottom() - listFrameY()).coerceAtLeast(SECTION_PADDING * 2)
    private fun listX() = listFrameX() + SECTION_PADDING
    private fun listY() = listFrameY() + SECTION_PADDING
    /**
     * The list width stops short of the frame's right padding, the scrollbar and the gap before
     * it, so the scrollbar fits inside the frame.
     */
    private fun listWidth() = listFrameX() + listFrameWidth() - SECTION_PADDING - listX() - SCROLLBAR_WIDTH - SCROLLBAR_GAP
    private fun listHeight() = (listFrameHeight() - SECTION_PADDING * 2).coerceAtLeast(0)

    private fun scrollbarX() = listX() + listWidth() + SCROLLBAR_GAP

    private fun contentX() = windowX + ArcadeTheme.WINDOW_PADDING + CONTENT_HORIZONTAL_PADDING
    private fun contentWidth() = windowWidth - (ArcadeTheme.WINDOW_PADDING + CONTENT_HORIZONTAL_PADDING) * 2

    /**
     * index is the row's position in the full entry list, which buy() needs; y is already shifted
     * by the scroll offset.
     */
    private data class VisibleRow(val entry: ShopEntry, val y: Int, val index: Int)
    /**
     * offset is measured from the top of the content, before scrolling; height is the button's
     * wrapped height.
     */
    private data class SubLayout(val offset: Int, val height: Int)

    private companion object {
        private const val SCREEN_MARGIN = 8
        private const val MAX_WINDOW_WIDTH = 400
        private const val MIN_WINDOW_HEIGHT = 234
        private const val LEFT_OVERHANG = 24
        private const val RIGHT_OVERHANG = 4
        private const val TOP_OVERHANG = 12
        private const val BOTTOM_OVERHANG = 12
        private const val MAX_SCALE = 1f
        private const val MIN_SCALE = 0.25f
        private const val BACK_BUTTON_SIZE = 16
        private const val ROW_GAP = 4
        private const val BUY_BUTTON_SIZE = 22
        /**
         * 22 + 4*2 = 30: the buy button plus a gap above and below, which is also the row's frame
         * height.
         */
        private const val ROW_CONTENT_HEIGHT = BUY_BUTTON_SIZE + ROW_GAP * 2
        /**
         * 30 + 4 = 34 per row in the list, which is also the wheel step.
         */
        private const val ROW_HEIGHT = ROW_CONTENT_HEIGHT + ROW_GAP
        private const val ITEM_FRAME_SIZE = 30
        private const val NAME_MAX_LINES = 2
        private const val NAME_LINE_SPACING = 1
        private const val ROW_INNER_GAP = 4
        private const val TEXT_FRAME_PADDING = 6
        private const val TEXT_PRICE_GAP = ROW_INNER_GAP
        private const val PRICE_ICON_GAP = 2
        private const val SCROLLBAR_WIDTH = 5
        private const val SCROLLBAR_THUMB_WIDTH = SCROLLBAR_WIDTH + 4
        /**
         * (9 - 5) / 2 = 2 pixels of extra click area on each side of the scrollbar.
         */
        private const val SCROLLBAR_THUMB_OVERHANG = (SCROLLBAR_THUMB_WIDTH - SCROLLBAR_WIDTH) / 2
        private const val SCROLLBAR_GAP = SCROLLBAR_WIDTH
        private const val DECORATION_SIZE = 5
        private const val DECORATION_ROW_PADDING = 6
        /**
         * 5 + 12 = 17 high, so the 5-pixel stars sit 6 pixels from the top of their row.
         */
        private const val DECORATION_ROW_HEIGHT = DECORATION_SIZE + 12
        private const val CONTENT_GAP = 0
        private const val CONTENT_HORIZONTAL_PADDING = 6
        private const val SECTION_PADDING = 6
        private const val SECTION_GAP = SECTION_PADDING
        private const val TOTAL_FLOAT_HEIGHT = 24
        private const val TOTAL_PADDING_X = 8
        private const val TOTAL_GAP = 4
        private const val SCROLL_STEP = ROW_HEIGHT
        private const val SUB_BUTTON_WIDTH = 74
        private const val SUB_BUTTON_MIN_HEIGHT = 18
        private const val SUB_BUTTON_TEXT_PADDING = 4
        private const val SUB_BUTTON_GAP = 4
        /**
         * 18 + 4 = 22, one single-line button plus its gap per wheel notch.
         */
        private const val SUB_BUTTON_SCROLL_STEP = SUB_BUTTON_MIN_HEIGHT + SUB_BUTTON_GAP
        private const val TAB_FIRST_OFFSET = 14
        private const val TAB_GAP = 4
        private const val TAB_SOURCE_WIDTH = 30
        private const val TAB_INACTIVE_VISIBLE_EXTENT = 17
        /**
         * The selected tab shows 24 pixels left of the window and the others 17, which tabHitbox
         * uses as the clickable width.
         */
        private const val TAB_ACTIVE_VISIBLE_EXTENT = 24
        private const val ICON_SIZE = 16
        private const val RESULT_FEEDBACK_TICKS = 40
    }
}
