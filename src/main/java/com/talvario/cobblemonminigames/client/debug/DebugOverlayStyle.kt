/*
 * Colors for a debug overlay. Hex literals above Int.MAX_VALUE need toInt() to become signed Ints.
 */
package com.talvario.cobblemonminigames.client.debug

data class DebugOverlayStyle(
    val background: Int = 0xCC000000.toInt(),
    val border: Int = 0xFF78A7D8.toInt(),
    val buttonBackground: Int = 0xFF263852.toInt(),
    val text: Int = 0xFFFFFFFF.toInt(),
    val secondaryText: Int = 0xFFB0B0B0.toInt(),
)
