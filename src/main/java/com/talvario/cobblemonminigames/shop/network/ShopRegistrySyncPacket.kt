/*
 * Sends the whole shop catalogue from server to client as one payload and rebuilds it on arrival.
 * writeCategories and readCategories walk the same nesting: categories, then subcategories, then
 * entries, with a var-int count before each level. They hand each entry to writeEntry or
 * readEntry. Every entry starts with a one-byte type tag that decides which extra fields follow.
 * On receipt, handle gives the rebuilt list to ShopClient.applyRegistry.
 */
package com.talvario.cobblemonminigames.shop.network

import com.talvario.cobblemonminigames.shop.client.ShopClient
import com.talvario.cobblemonminigames.shop.model.ItemEntry
import com.talvario.cobblemonminigames.shop.model.PokemonEntry
import com.talvario.cobblemonminigames.shop.model.RewardRarity
import com.talvario.cobblemonminigames.shop.model.ShopCategory
import com.talvario.cobblemonminigames.shop.model.ShopEntry
import com.talvario.cobblemonminigames.shop.model.ShopSubcategory
import dev.architectury.networking.NetworkManager
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation

class ShopRegistrySyncPacket(
    val categories: List<ShopCategory>,
) : CustomPacketPayload {

    companion object {
        /**
         * Wire tags for the entry kinds; writeEntry and readEntry must agree on these values.
         */
        private const val TYPE_ITEM: Int = 0
        private const val TYPE_POKEMON: Int = 1

        val TYPE = CustomPacketPayload.Type<ShopRegistrySyncPacket>(
            ResourceLocation.fromNamespaceAndPath("cobblemonminigames", "shop_registry_sync"),
        )

        val STREAM_CODEC = StreamCodec.of<RegistryFriendlyByteBuf, ShopRegistrySyncPacket>(
            { buf, pkt -> writeCategories(buf, pkt.categories) },
            { buf -> ShopRegistrySyncPacket(readCategories(buf)) },
        )

        private fun writeCategories(buf: RegistryFriendlyByteBuf, categories: List<ShopCategory>) {
            // Example: one category with one subcategory of two entries is written as count 1, id,
            // name, icon, count 1, subcategory name, count 2, then the two entries back to back.
            buf.writeVarInt(categories.size)
            categories.forEach { cat ->
                buf.writeUtf(cat.id)
                buf.writeUtf(cat.name)
                buf.writeUtf(cat.iconItemId)
                buf.writeVarInt(cat.subcategories.size)
                cat.subcategories.forEach { sub ->
                    buf.writeUtf(sub.name)
                    buf.writeVarInt(sub.entries.size)
                    sub.entries.forEach { entry -> writeEntry(buf, entry) }
                }
            }
        }

        private fun readCategories(buf: RegistryFriendlyByteBuf): List<ShopCategory> {
            val catCount = buf.readVarInt()
            // map runs its lambda once per index in ascending order, so the reads consume the
            // buffer in the same sequence writeCategories produced. A wrong count would misalign
            // every field after it.
            return (0 until catCount).map {
                val id = buf.readUtf()
                val name = buf.readUtf()
                val iconItemId = buf.readUtf()
                val subCount = buf.readVarInt()
                val subcategories = (0 until subCount).map {
                    val subName = buf.readUtf()
                    val entryCount = buf.readVarInt()
                    val entries = (0 until entryCount).map { readEntry(buf) }
                    ShopSubcategory(subName, entries)
                }
                ShopCategory(id, name, iconItemId, subcategories)
            }
        }

        private fun writeEntry(buf: RegistryFriendlyByteBuf, entry: ShopEntry) {
            when (entry) {
                is ItemEntry -> {
                    // An item entry is sent as tag, id, price, rarity name and quantity.
                    buf.writeByte(TYPE_ITEM)
                    buf.writeUtf(entry.id)
                    buf.writeVarLong(entry.price)
                    // Rarity travels as its rarityName string, not an ordinal, and resolveRarity
                    // turns it back into a value.
                    buf.writeUtf(entry.rarity.rarityName)
                    buf.writeVarInt(entry.quantity)
                }
                is PokemonEntry -> {
                    // A Pokémon entry shares its first three fields with items, then adds level,
                    // the shiny flag and aspect.
                    buf.writeByte(TYPE_POKEMON)
                    buf.writeUtf(entry.id)
                    buf.writeVarLong(entry.price)
                    buf.writeUtf(entry.rarity.rarityName)
                    buf.writeVarInt(entry.level)
                    buf.writeBoolean(entry.shiny)
                    buf.writeUtf(entry.aspect)
                }
            }
        }

        private fun readEntry(buf: RegistryFriendlyByteBuf): ShopEntry {
            val tag = buf.readByte()
            // Any tag other than TYPE_POKEMON is decoded as an item, so TYPE_ITEM is never
            // compared here.
            return if (tag == TYPE_POKEMON.toByte()) {
                val id = buf.readUtf()
                val price = buf.readVarLong()
                val rarityName = buf.readUtf()
                val level = buf.readVarInt()
                val shiny = buf.readBoolean()
                val aspect = buf.readUtf()
                PokemonEntry(id, price, resolveRarity(rarityName), level, shiny, aspect)
            } else {
                val id = buf.readUtf()
                val price = buf.readVarLong()
                val rarityName = buf.readUtf()
                val quantity = buf.readVarInt()
                ItemEntry(id, price, resolveRarity(rarityName), quantity)
            }
        }

        /**
         * Matches the received name against each rarityName; a name that matches none yields
         * COMMON instead of failing the decode.
         */
        private fun resolveRarity(name: String): RewardRarity =
            RewardRarity.entries.firstOrNull { it.rarityName == name } ?: RewardRarity.COMMON
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(context: NetworkManager.PacketContext) {
        ShopClient.applyRegistry(categories)
    }
}
