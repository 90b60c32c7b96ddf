/*
 * Holds one racer's fixed pacing and payout settings plus its mutable position and speed, which
 * start at the race start line and zero.
 */
package com.talvario.cobblemonminigames.games.derby

data class DerbyRacer(
    val species: Int,
    val shiny: Boolean,
    val condition: Int,
    val name: String,
    val startSpeed: Double,
    val raceSpeed: Double,
    val finishSpeed: Double,
    val finishPushProgress: Double,
    val paceAmplitude: Double,
    val paceCycles: Double,
    val pacePhase: Double,
    val payoutId: Int,
    var x: Double = DerbyController.RACE_START_X.toDouble(),
    var currentSpeed: Double = 0.0,
)
