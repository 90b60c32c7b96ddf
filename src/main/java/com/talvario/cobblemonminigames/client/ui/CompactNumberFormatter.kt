package com.talvario.cobblemonminigames.client.ui

import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import java.util.Locale

/**
 * Formatea cantidades grandes manteniendo una unidad corta.
 *
 * Los cientos se muestran completos, miles usan `k` y millones `M`. En español y portugués los
 * miles usan `mil`, mil millones se representa como `mil M` y el decimal usa coma.
 */
@OnlyIn(Dist.CLIENT)
object CompactNumberFormatter {
    fun format(value: Long): String {
        val languageCode =
            Minecraft
                .getInstance()
                .languageManager
                .selected
                .lowercase(Locale.ROOT)
        return format(value, languageCode)
    }

    internal fun format(
        value: Long,
        languageCode: String,
    ): String {
        // Negative values are shown as 0.
        val normalized = value.coerceAtLeast(0L)
        // Matches only locale codes with a region, such as es_es or pt_br; a bare "es" uses the
        // English style.
        val spanishStyle = languageCode.startsWith("es_") || languageCode.startsWith("pt_")
        return when {
            normalized >= BILLION -> scaled(normalized, BILLION, if (spanishStyle) "mil M" else "B", spanishStyle)
            normalized >= MILLION -> scaled(normalized, MILLION, "M", spanishStyle)
            normalized >= THOUSAND -> scaled(normalized, THOUSAND, if (spanishStyle) "mil" else "k", spanishStyle)
            else -> normalized.toString()
        }
    }

    private fun scaled(
        value: Long,
        divisor: Long,
        suffix: String,
        localizedDecimal: Boolean,
    ): String {
        val whole = value / divisor
        // One truncated decimal only below 10 units: 1_550 gives 1.5k, while 15_500 gives 15k.
        val decimal = if (whole < 10L) ((value % divisor) * 10 / divisor).toInt() else 0
        // A zero decimal is dropped, so 2_000 gives 2k rather than 2.0k.
        if (decimal == 0) return "$whole$suffix"
        val separator = if (localizedDecimal) "," else "."
        return "$whole$separator$decimal$suffix"
    }

    private const val THOUSAND = 1_000L
    private const val MILLION = THOUSAND * THOUSAND
    private const val BILLION = MILLION * THOUSAND
}
