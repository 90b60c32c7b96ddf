// Stand-in for Cobblemon's Pokemon model item: an item stack standing for a species.
package com.cobblemon.mod.common.item

import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

class PokemonItem : Item(Item.Properties()) {
    companion object {
        private val ITEM = BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon_model"), PokemonItem())

        /**
         * Ignores species and aspects, unlike Cobblemon's.
         */
        fun from(species: Species, aspects: Set<String>, count: Int): ItemStack = ItemStack(ITEM, count)
    }
}
