/*
 * Plain item type for physical arcade coins, adding no behaviour.
 */
package com.talvario.cobblemonminigames.arcade.economy

import net.minecraft.world.item.Item

class ArcadeCoinItem(properties: Properties) : Item(properties) {
}
