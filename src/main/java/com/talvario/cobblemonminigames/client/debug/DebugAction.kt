/*
 * Pairs a display label with an integer action id.
 */
package com.talvario.cobblemonminigames.client.debug

data class DebugAction(
    val label: String,
    val actionId: Int,
)
