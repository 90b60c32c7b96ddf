/*
 * Builds a catalog of species grouped by rarity from Cobblemon's world spawn pool, and rebuilds it
 * whenever that pool changes. register subscribes rebuild to the pool's observable and then runs
 * it once for the current pool. rebuild keeps only Pokémon spawn details that map to a rarity and
 * a resolvable species, and merges duplicates per species with preferredEntry. Each rebuild
 * publishes a new volatile snapshot with the next version number, so readers always see a whole
 * catalog.
 */
package com.talvario.cobblemonminigames.games.gacha.pool

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.games.gacha.GachaRarity
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.spawning.CobblemonSpawnPools
import com.cobblemon.mod.common.api.spawning.detail.PokemonSpawnDetail
import com.cobblemon.mod.common.api.spawning.detail.SpawnPool
import com.cobblemon.mod.common.pokemon.Species
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.resources.ResourceLocation

object GachaSpeciesCatalog {
    /**
     * compareAndSet below makes the subscription happen once even under concurrent calls; the
     * earlier get is only a quick exit.
     */
    private val registered = AtomicBoolean()
    /**
     * The first rebuild yields version 1, which sets it apart from EMPTY's 0.
     */
    private val version = AtomicLong()

    @Volatile
    var snapshot: GachaSpeciesCatalogSnapshot = GachaSpeciesCatalogSnapshot.EMPTY
        private set

    fun register() {
        if (registered.get()) {
            return
        }
        val observable = CobblemonSpawnPools.WORLD_SPAWN_POOL
        if (!registered.compareAndSet(false, true)) {
            return
        }

        observable.observable.subscribe(::rebuild)
        rebuild(observable)
    }

    private fun rebuild(spawnPool: SpawnPool) {
        val resolved = LinkedHashMap<ResourceLocation, GachaSpeciesEntry>()
        spawnPool.details
            .asSequence()
            .filterIsInstance<PokemonSpawnDetail>()
            .mapNotNull(::fromSpawnDetail)
            .forEach { entry ->
                resolved.merge(entry.speciesId, entry, ::preferredEntry)
            }

        // Every rarity gets a key, even with an empty list; sorting by id string keeps the order
        // stable across rebuilds.
        val grouped = GachaRarity.entries.associateWith { rarity ->
            resolved.values
                .filter { it.rarity == rarity }
                .sortedBy { it.speciesId.toString() }
        }
        snapshot = GachaSpeciesCatalogSnapshot(version.incrementAndGet(), grouped)
        MiniGamesArcade.LOGGER.info("Loaded ${snapshot.size} gacha species from Cobblemon's world spawn pool")
    }

    internal fun fromSpawnDetail(detail: PokemonSpawnDetail): GachaSpeciesEntry? {
        // Details whose bucket name is not a rarity config key are dropped.
        val rarity = GachaRarity.fromConfigKey(detail.bucket.name) ?: return null
        // NaN, infinite, zero or negative weights are skipped.
        if (!detail.weight.isFinite() || detail.weight <= 0.0) {
            return null
        }

        val speciesId = detail.pokemon.species ?: return null
        val species = resolveSpecies(speciesId) ?: return null
        return GachaSpeciesEntry(
            speciesId = species.resourceIdentifier,
            rarity = rarity,
            weight = detail.weight.toDouble(),
            source = GachaSpeciesSource.SPAWN_POOL
        )
    }

    private fun resolveSpecies(value: String): Species? {
        val direct = ResourceLocation.tryParse(value)?.let(PokemonSpecies::getByIdentifier)
        if (direct != null) {
            return direct
        }

        // This falls back to the bare name: the parsed path, or the text after the first colon, or
        // the whole string if there is no colon.
        val name = ResourceLocation.tryParse(value)?.path ?: value.substringAfter(':')
        return PokemonSpecies.getByName(name)
    }

    /**
     * The higher weight wins; on a tie the rarity with the lower ordinal wins, and a full tie
     * keeps current. For example, two weights of 5.0 with rarity ordinals 2 and 0 keep the one
     * with ordinal 0.
     */
    internal fun preferredEntry(current: GachaSpeciesEntry, candidate: GachaSpeciesEntry): GachaSpeciesEntry {
        if (candidate.weight != current.weight) {
            return if (candidate.weight > current.weight) candidate else current
        }

        return if (candidate.rarity.ordinal < current.rarity.ordinal) candidate else current
    }
}
