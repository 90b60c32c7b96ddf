/*
 * Holds per-table pinball settings read from a loosely typed map. The defaults function builds
 * that map keyed by table id, with enabled, time and coinToPlay for each table. The parse function
 * reads it back into a PinballTableConfig for every PinballTable, so get finds every table.
 * Missing or malformed values fall back to the defaults.
 */
package com.talvario.cobblemonminigames.games.pinball

import java.util.Locale

class PinballConfig private constructor(
    private val tables: Map<PinballTable, PinballTableConfig>
) {
    operator fun get(table: PinballTable): PinballTableConfig = tables.getValue(table)

    companion object {
        const val ENABLED = "enabled"
        const val TIME = "time"
        const val COIN_TO_PLAY = "coinToPlay"

        fun defaults(): Map<String, Any> = PinballTable.entries.associate {
            it.id to linkedMapOf(
                ENABLED to true,
                TIME to it.defaultTimeSeconds,
                COIN_TO_PLAY to 1
            )
        }

        fun parse(section: Map<*, *>?): PinballConfig = PinballConfig(
            PinballTable.entries.associateWith { table ->
                val value = section?.get(table.id) as? Map<*, *>
                // Time is clamped to 1..86400 seconds and the coin cost to 0..99,999,999.
                PinballTableConfig(
                    integer(
                        value?.get(TIME),
                        table.defaultTimeSeconds,
                        1,
                        24 * 60 * 60
                    ),
                    integer(
                        value?.get(COIN_TO_PLAY),
                        1,
                        0,
                        99_999_999
                    ),
                    boolean(value?.get(ENABLED), true)
                )
            }
        )

        // Numbers and numeric strings are read as doubles, then clamped and truncated. For
        // example, " 3.9" becomes 3 and 1e12 becomes the max. NaN, infinities, text that will not
        // parse and other types all give the fallback.
        private fun integer(raw: Any?, fallback: Int, min: Int, max: Int): Int {
            val value = when (raw) {
                is Number -> raw.toDouble()
                is String -> raw.trim().toDoubleOrNull()
                else -> null
            }?.takeIf(Double::isFinite) ?: return fallback
            return value.coerceIn(min.toDouble(), max.toDouble()).toInt()
        }

        // Strings are trimmed and lowercased before matching. Unrecognised words such as "maybe"
        // give the fallback rather than false.
        private fun boolean(raw: Any?, fallback: Boolean): Boolean = when (raw) {
            is Boolean -> raw
            is String -> raw.trim().lowercase(Locale.ROOT)
                .let { if (it in setOf("1", "y", "on", "yes", "true")) true
                else if (it in setOf("0", "n", "no", "off", "false")) false else fallback }
            else -> fallback
        }
    }
}
