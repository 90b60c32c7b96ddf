/*
 * Builds the pool a gacha machine draws from for one player, and picks one of three pool kinds
 * from the machine's config. Item machines get their configured item entries, resolved against the
 * item registry and grouped by rarity. Pokemon machines get the species catalog snapshot, cut down
 * to the machine's allowed rarities, along with optional manual-list entries and the player's
 * owned species. Entries that fail to resolve are dropped, and each distinct failure is logged
 * only the first time, through the shared warning-key sets.
 */
package com.talvario.cobblemonminigames.games.gacha.pool

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.config.DefaultConfig
import com.talvario.cobblemonminigames.games.gacha.GachaMachine
import com.talvario.cobblemonminigames.games.gacha.GachaRarity
import com.talvario.cobblemonminigames.games.gacha.config.GachaItemConfigEntry
import com.talvario.cobblemonminigames.games.gacha.config.GachaListConfig
import com.talvario.cobblemonminigames.games.gacha.config.GachaMachineConfig
import com.talvario.cobblemonminigames.games.gacha.config.GachaPokemonConfigEntry
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.Items
import java.util.concurrent.ConcurrentHashMap

object GachaPoolService {
    fun create(
        machine: GachaMachine,
        player: ServerPlayer,
        ownedSpeciesProvider: OwnedSpeciesProvider = CobblemonOwnedSpeciesProvider,
    ): GachaPool {
        val machineConfig = DefaultConfig.gachaConfig[machine]
        return when {
            // The conflict check runs first, so it wins even when useItemList is also set; when
            // neither branch matches, the machine falls back to the Pokemon pool.
            machineConfig.hasConflictingLists -> GachaConflictingListsPool(machine)
            machineConfig.useItemList -> createItemPool(machine, machineConfig)
            else -> createPokemonPool(machine, machineConfig, player, ownedSpeciesProvider)
        }
    }

    /**
     * These sets hold the keys of warnings already logged; add returns false for a repeated key,
     * which suppresses the log line. They are never cleared, so each key warns once for the
     * object's lifetime.
     */
    private val invalidSpeciesWarnings = ConcurrentHashMap.newKeySet<String>()
    private val invalidItemWarnings = ConcurrentHashMap.newKeySet<String>()

    private fun createItemPool(
        machine: GachaMachine,
        machineConfig: GachaMachineConfig,
    ): GachaItemPool {
        // Unresolvable entries are dropped, and groupBy creates no key for a rarity whose entries
        // all failed.
        val entries = GachaListConfig.itemEntries(machine)
            .mapNotNull { configuredEntry -> resolveItemEntry(machine, configuredEntry) }
        return GachaItemPool(machine, machineConfig, entries.groupBy(GachaItemEntry::rarity))
    }

    private fun resolveItemEntry(
        machine: GachaMachine,
        configuredEntry: GachaItemConfigEntry,
    ): GachaItemEntry? {
        // An id such as " Minecraft:Diamond " becomes "minecraft:diamond" before parsing and
        // before it is used in warning keys.
        val rawId = configuredEntry.id.trim().lowercase()
        if (configuredEntry.rarity !in machine.allowedRarities) {
            // The key includes the rarity, so the same item listed under two unused rarities
            // produces two warnings.
            warnInvalidItem(
                "${machine.id}:$rawId:${configuredEntry.rarity.configKey}",
                "[gacha/${machine.id}.yml] Item '${configuredEntry.id}' has rarity '${configuredEntry.rarity.configKey}', which the ${machine.id} machine does not use; skipping",
            )
            return null
        }
        // tryParse yields null on bad syntax instead of throwing; an unknown id and AIR are both
        // treated as not found.
        val identifier = ResourceLocation.tryParse(rawId)
        val item = identifier?.let { resourceLocation ->
            BuiltInRegistries.ITEM.getOptional(resourceLocation).orElse(null)?.takeIf { it != Items.AIR }
        }
        if (item == null) {
            warnInvalidItem(
                "${machine.id}:$rawId",
                "[gacha/${machine.id}.yml] Item '${configuredEntry.id}' was not found; skipping",
            )
            return null
        }
        return GachaItemEntry(
            item = item,
            quantity = configuredEntry.quantity,
            rarity = configuredEntry.rarity,
            weight = configuredEntry.weight,
        )
    }

    private fun warnInvalidItem(key: String, message: String) {
        if (invalidItemWarnings.add(key)) MiniGamesArcade.LOGGER.warn(message)
    }

    private fun createPokemonPool(
        machine: GachaMachine,
        machineConfig: GachaMachineConfig,
        player: ServerPlayer,
        ownedSpeciesProvider: OwnedSpeciesProvider,
    ): GachaMachinePool {
        val snapshot = GachaSpeciesCatalog.snapshot
        // Every allowed rarity gets a key, with an empty list when the snapshot has no entries for
        // it.
        val entriesByRarity = machine.allowedRarities.associateWith { rarity ->
            snapshot.entriesByRarity[rarity].orEmpty()
        }
        val manualEntries = if (machineConfig.usePokemonList) {
            // If a species appears under more than one rarity, associateBy keeps the last entry it
            // sees.
            val allCatalogEntries = snapshot.entriesByRarity.values.flatten().associateBy(GachaSpeciesEntry::speciesId)

            GachaListConfig.pokemonEntries(machine)
                .mapNotNull { configuredEntry ->
                    resolveManualEntry(machine, configuredEntry, allCatalogEntries)
                }
                .distinctBy(GachaSpeciesEntry::speciesId)
        } else {
            // Null marks the manual list as disabled, which is different from an empty list when
            // the list is enabled but nothing resolved.
            null
        }

        return GachaMachinePool(
            machine = machine,
            config = machineConfig,
            entriesByRarity = entriesByRarity,
            ownedSpecies = ownedSpeciesProvider.getOwnedSpecies(player),
            manualEntries = manualEntries,
        )
    }

    private fun resolveManualEntry(
        machine: GachaMachine,
        configuredEntry: GachaPokemonConfigEntry,
        catalogEntries: Map<ResourceLocation, GachaSpeciesEntry>,
    ): GachaSpeciesEntry? {
        val rawId = configuredEntry.id.trim().lowercase()
        val identifier = ResourceLocation.tryParse(rawId)
        // Fall back to a lookup by the bare name when the full identifier is unknown
        val species = when {
            identifier != null -> {
                PokemonSpecies.getByIdentifier(identifier)
                    ?: PokemonSpecies.getByName(rawId.substringAfter(':'))
            }
            else -> PokemonSpecies.getByName(rawId.substringAfter(':'))
        }

        if (species == null) {
            // This key has no rarity part, unlike the item warnings.
            if (invalidSpeciesWarnings.add("${machine.id}:$rawId")) {
                MiniGamesArcade.LOGGER.warn(
                    "[gacha/${machine.id}.yml] Pokemon '${configuredEntry.id}' was not found; skipping",
                )
            }
            return null
        }

        val speciesId = species.resourceIdentifier
        // A catalog species keeps its catalog rarity but takes the configured weight; a species
        // absent from the catalog defaults to COMMON.
        return catalogEntries[speciesId]?.copy(
            weight = configuredEntry.weight,
            source = GachaSpeciesSource.MANUAL_LIST,
        ) ?: GachaSpeciesEntry(
            speciesId = speciesId,
            rarity = GachaRarity.COMMON,
            weight = configuredEntry.weight,
            source = GachaSpeciesSource.MANUAL_LIST,
        )
    }
}
