// Stand-in for Cobblemon's colour helper: packs 0..1 colour channels into an ARGB int.
package com.cobblemon.mod.common.util

fun toHex(red: Float, green: Float, blue: Float, alpha: Float): Int {
    fun channel(value: Float) = (value.coerceIn(0F, 1F) * 255F).toInt()
    return (channel(alpha) shl 24) or (channel(red) shl 16) or (channel(green) shl 8) or channel(blue)
}
