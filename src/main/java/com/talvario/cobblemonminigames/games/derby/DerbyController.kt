/*
 * Runs the server side of a six-racer betting minigame, keeping each player's progress in a
 * DerbySession fetched through SessionManager. Client actions arrive in handleAction and move a
 * session from SELECT to BET, where bets rise or fall in steps of 10 against the player's coin
 * count. Confirming the bet takes the coins, re-rolls the racers' pace profiles and starts the
 * timed phases. tickAll then advances the delay, countdown, racing and result phases one step per
 * call, moving racers from x 784 toward 16 at speeds shaped by targetSpeed. When a racer reaches
 * the finish, placements decide the payout, and after the result delay a fresh field is drawn and
 * the session returns to selection.
 */
package com.talvario.cobblemonminigames.games.derby

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.core.ArcadeGame
import com.talvario.cobblemonminigames.arcade.core.ArcadeGameRegistry
import com.talvario.cobblemonminigames.arcade.core.SessionManager
import com.talvario.cobblemonminigames.arcade.core.SessionType
import com.talvario.cobblemonminigames.arcade.economy.CoinEconomy
import com.talvario.cobblemonminigames.games.derby.network.DerbyStatePacket
import com.talvario.cobblemonminigames.games.derby.network.OpenDerbyPacket
import com.talvario.cobblemonminigames.registry.ModSounds
import com.talvario.cobblemonminigames.sound.ArcadeSounds
import dev.architectury.networking.NetworkManager
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

/**
 * Holds only constants and fixed tables; all per-player state lives in the DerbySession objects
 * obtained through SESSION_TYPE.
 */
object DerbyController {
    /**
     * Key used both to create sessions in getSession and to find them in tickAll, so both must use
     * this same instance.
     */
    private val SESSION_TYPE = SessionType(::DerbySession)
    /**
     * Phase numbers must stay contiguous and in this order, because tickAll selects the timed
     * phases with the range PHASE_RACE_DELAY..PHASE_RESULT.
     */
    const val PHASE_SELECT = 0
    const val PHASE_BET = 1
    const val PHASE_RACE_DELAY = 2
    const val PHASE_COUNTDOWN = 3
    const val PHASE_RACING = 4
    const val PHASE_RESULT = 5

    /**
     * Action codes sent by the client; handleAction answers any other code by resending the
     * current state.
     */
    private const val ACTION_A = 0
    private const val ACTION_B = 1
    private const val ACTION_LEFT = 2
    private const val ACTION_RIGHT = 3
    private const val ACTION_UP = 4
    private const val ACTION_DOWN = 5
    private const val ACTION_QUIT = 6

    /**
     * Ids 0 to 4 are the ordinary species drawn by generateRacers; pickName and payoutId treat
     * every id below SPECIES_RATTATA as that one group, so these three ids must stay above 4.
     */
    private const val SPECIES_RATTATA = 5
    private const val SPECIES_RAPIDASH = 6
    private const val SPECIES_FEEBAS = 7

    /**
     * One press of up or down changes the bet by this many coins.
     */
    private const val BET_STEP = 10
    /**
     * The countdown sound plays on entry at 120, again at 90 and 60, the go sound at 30, and
     * racing starts when the count reaches 0.
     */
    private const val COUNTDOWN_TICKS = 120
    /**
     * Result phase length before prepareNextRace draws a new field.
     */
    private const val RESULT_TICKS = 102
    /**
     * Over the first 16% of the track the target blends from the launch pace into the contested
     * pace.
     */
    private const val LAUNCH_PORTION = 0.16
    /**
     * Launch pace is 72% of startSpeed; a startSpeed of 5.0 gives 3.6.
     */
    private const val START_PACE_FACTOR = 0.72
    /**
     * Per-tick change in currentSpeed is capped at +0.16 and -0.1, so a racer needs at least 19
     * ticks to go from 0 to 3.0.
     */
    private const val MAX_ACCELERATION = 0.16
    private const val MAX_DECELERATION = 0.1
    /**
     * Bounds applied to every rolled speed and to every target speed.
     */
    private const val MIN_RACE_SPEED = 1.5
    private const val MAX_RACE_SPEED = 12.0
    /**
     * The pace wave and catch-up boost fade in between 2% and 10% of the track.
     */
    private const val CONTEST_FADE_IN_START = 0.02
    private const val CONTEST_FADE_IN_LENGTH = 0.08
    /**
     * Blend from the contested pace to finishSpeed spans 8% of the track, starting at each racer's
     * finishPushProgress.
     */
    private const val FINAL_PACE_TRANSITION = 0.08
    /**
     * Racers within 1.5 px of the leader get no catch-up boost.
     */
    private const val CATCH_UP_DEAD_ZONE = 1.5
    /**
     * A racer 10 px behind the leader gets (10 - 1.5) * 0.11 = 0.935 extra speed; from about 37.9
     * px back the boost stays at the 4.0 cap.
     */
    private const val PACK_CATCH_UP_PER_PIXEL = 0.11
    private const val MAX_PACK_CATCH_UP = 4.0
    /**
     * Share of a racer's own raceSpeed when mixing it with the pack average in targetSpeed.
     */
    private const val CONTEST_INDIVIDUAL_PACE_WEIGHT = 0.45
    private const val TWO_PI = Math.PI * 2.0

    /**
     * Racers run right to left: x falls from 784 to 16, a distance of 768 px.
     */
    const val RACE_START_X = 784
    const val RACE_FINISH_X = 16

    // Base (start, race) speeds per species; Feebas never moves.
    private val speeds = mapOf(
        0 to Pair(4.0, 5.0),
        1 to Pair(3.0, 5.0),
        2 to Pair(5.0, 4.0),
        3 to Pair(5.0, 5.0),
        4 to Pair(3.0, 6.0),
        SPECIES_RATTATA to Pair(5.0, 4.0),
        SPECIES_RAPIDASH to Pair(4.0, 7.0),
        SPECIES_FEEBAS to Pair(0.0, 0.0),
    )

    /**
     * Used for species 0 to 4; pickName avoids repeating one within a field.
     */
    private val ponytaNames = listOf(
        "AIR BISCUIT", "MR. WINKY", "FLAMEFURY", "TROT", "BURNOUT", "STRIDER",
        "RUBY", "STUD MUFFIN", "FIERYDASH", "WILDFIRE", "JACKPOT", "HONSE"
    )
    private val rattataNames = listOf("REUBEN", "SPEEDSTER", "SQUEAKY", "DASH", "CHASE", "RATNADO", "TURBO")
    private val rapidashNames = listOf("SCORCHER", "RED COMET", "RAGINGFIRE", "APOLLO", "VICTORY", "EPONA")
    private val feebasNames = listOf("FISK", "BINGLE", "BASSINGA", "SKIPPER", "FLOPSTER", "DR. FUME")

    /**
     * Returns early when the game is disabled. Racers are drawn only when the session has none, so
     * reopening keeps the existing field, phase and bet.
     */
    fun open(player: ServerPlayer) {
        if (!ArcadeGameRegistry.isEnabled(ArcadeGame.DERBY)) return
        val session = getSession(player)
        if (session.racers.isEmpty()) generateRacers(session)
        session.screenOpen = true
        player.closeContainer()
        NetworkManager.sendToPlayer(player, OpenDerbyPacket())
        sendState(player)
    }

    /**
     * Actions are ignored unless the screen is open and exactly six racers exist, which the
     * six-slot indexes used below rely on.
     */
    fun handleAction(player: ServerPlayer, action: Int, value: Int) {
        val session = getSession(player)
        if (!session.screenOpen || session.racers.size != 6) return

        when (action) {
            ACTION_A -> handleA(player, session)
            ACTION_B -> handleB(player, session)
            ACTION_LEFT -> if (session.phase == PHASE_SELECT) shiftSelection(player, session, -1)
            ACTION_RIGHT -> if (session.phase == PHASE_SELECT) shiftSelection(player, session, 1)
            ACTION_UP -> if (session.phase == PHASE_BET) addBet(player, session)
            ACTION_DOWN -> if (session.phase == PHASE_BET) subBet(player, session)
            ACTION_QUIT -> {
                // Read before anything changes: closing during the result screen resets the
                // session, while closing in any other phase leaves phase, bet and racers as they
                // are.
                val resetAfterClose = session.phase == PHASE_RESULT
                session.screenOpen = false
                SessionManager.deactivateGame(player, ArcadeGame.DERBY)
                // The QUIT snapshot is sent before the reset, and no state packet follows the
                // reset.
                sendState(player, "QUIT")
                if (resetAfterClose) prepareNextRace(session)
            }
            else -> sendState(player)
        }
    }

    /**
     * Only the delay, countdown, racing and result phases advance here; selection and betting wait
     * for player input. A snapshot goes out after every advanced step.
     */
    fun tickAll(server: MinecraftServer) {
        SessionManager.forEachActiveSession(server, ArcadeGame.DERBY, SESSION_TYPE) { player, session ->
            if (!session.screenOpen || session.phase !in PHASE_RACE_DELAY..PHASE_RESULT) return@forEachActiveSession
            tick(player, session)
            sendState(player)
        }
    }

    /**
     * In SELECT, the racer under the cursor becomes the bet target; in BET, A tries to start the
     * race. Other phases ignore A without sending state.
     */
    private fun handleA(player: ServerPlayer, session: DerbySession) {
        when (session.phase) {
            PHASE_SELECT -> {
                session.phase = PHASE_BET
                session.selectedRacer = session.menuPosition
                session.message = "BET"
                ArcadeSounds.play(player, ModSounds.DERBY_SELECT.get(), 1.0f, 1.0f)
                sendState(player)
            }
            PHASE_BET -> startRace(player, session)
        }
    }

    /**
     * In SELECT, B closes the game like QUIT; in BET, it returns to selection and clears the bet.
     * Other phases ignore B.
     */
    private fun handleB(player: ServerPlayer, session: DerbySession) {
        when (session.phase) {
            PHASE_SELECT -> {
                session.screenOpen = false
                SessionManager.deactivateGame(player, ArcadeGame.DERBY)
                ArcadeSounds.play(player, ModSounds.DERBY_SELECT.get(), 1.0f, 1.0f)
                sendState(player, "QUIT")
            }
            PHASE_BET -> {
                session.phase = PHASE_SELECT
                session.bet = 0
                session.potentialWin = 0
                session.message = "SELECT"
                ArcadeSounds.play(player, ModSounds.DERBY_SELECT.get(), 1.0f, 1.0f)
                sendState(player)
            }
        }
    }

    /**
     * Wraps within 0 to 5; moving left from 0 gives 5.
     */
    private fun shiftSelection(player: ServerPlayer, session: DerbySession, delta: Int) {
        session.menuPosition = floorMod(session.menuPosition + delta, 6)
        session.message = "SELECT"
        ArcadeSounds.play(player, ModSounds.DERBY_SELECT.get(), 1.0f, 1.0f)
        sendState(player)
    }

    /**
     * Only checks that the new total fits the player's current coins; nothing is taken until
     * startRace. potentialWin follows the selected racer's payoutId, so a payout id 4 bet of 30
     * shows 45.
     */
    private fun addBet(player: ServerPlayer, session: DerbySession) {
        if (session.bet + BET_STEP > CoinEconomy.countArcadeCoins(player)) {
            session.message = "NO COINS"
            ArcadeSounds.play(player, ModSounds.DISABLED_BUTTON.get(), 0.8f, 1.0f)
            sendState(player)
            return
        }
        session.bet += BET_STEP
        session.potentialWin = payoutFor(session.racers[session.selectedRacer].payoutId, session.bet)
        session.message = "BET ${session.bet}"
        ArcadeSounds.play(player, ModSounds.DERBY_BET_TICK.get(), 1.0f, 1.0f)
        sendState(player)
    }

    /**
     * At zero the press only plays the disabled sound; otherwise the bet drops by 10 but never
     * below 0.
     */
    private fun subBet(player: ServerPlayer, session: DerbySession) {
        if (session.bet <= 0) {
            ArcadeSounds.play(player, ModSounds.DISABLED_BUTTON.get(), 0.8f, 1.0f)
            sendState(player)
            return
        }
        session.bet = (session.bet - BET_STEP).coerceAtLeast(0)
        session.potentialWin = payoutFor(session.racers[session.selectedRacer].payoutId, session.bet)
        session.message = "BET ${session.bet}"
        ArcadeSounds.play(player, ModSounds.DERBY_BET_TICK.get(), 1.0f, 1.0f)
        sendState(player)
    }

    /**
     * A zero bet or failed coin payment leaves the session in BET with an error message. Otherwise
     * positions, speeds and placements are reset, pace profiles are re-rolled and a 30-tick delay
     * begins before the countdown.
     */
    private fun startRace(player: ServerPlayer, session: DerbySession) {
        if (session.bet <= 0) {
            session.message = "NO BET"
            ArcadeSounds.play(player, ModSounds.DISABLED_BUTTON.get(), 0.8f, 1.0f)
            sendState(player)
            return
        }
        if (!CoinEconomy.consumeArcadeCoins(player, session.bet)) {
            session.message = "NO COINS"
            ArcadeSounds.play(player, ModSounds.DISABLED_BUTTON.get(), 0.8f, 1.0f)
            sendState(player)
            return
        }

        session.racers.forEach {
            it.x = RACE_START_X.toDouble()
            it.currentSpeed = 0.0
        }
        // Cleared so the client shows no placements from the previous race.
        session.placements = MutableList(6) { 0 }
        session.lastWin = 0
        session.delay = 30
        session.phase = PHASE_RACE_DELAY
        session.message = "LOCKED"
        // Speeds are re-rolled only after the bet is locked, but payoutId depends on species and
        // condition alone, so potentialWin stays correct.
        adjustByRandom(session)
        ArcadeSounds.play(player, ModSounds.DERBY_CONFIRM_BET.get(), 1.0f, 1.0f)
        MiniGamesArcade.LOGGER.info(
            "Derby started: player=${player.name.string}, selected=${session.selectedRacer + 1}, " +
                "bet=${session.bet}, potential=${session.potentialWin}"
        )
        sendState(player)
    }

    /**
     * tickCounter rises on every advanced step and is sent to the client.
     */
    private fun tick(player: ServerPlayer, session: DerbySession) {
        session.tickCounter++
        when (session.phase) {
            PHASE_RACE_DELAY -> {
                // The delay of 30 set in startRace gives 30 steps before the countdown.
                session.delay--
                if (session.delay <= 0) {
                    session.phase = PHASE_COUNTDOWN
                    session.countdownTicks = COUNTDOWN_TICKS
                    session.message = "COUNTDOWN"
                    ArcadeSounds.play(player, ModSounds.DERBY_COUNTDOWN.get(), 1.0f, 1.0f)
                }
            }
            PHASE_COUNTDOWN -> {
                // Decremented before the checks, so the first step reads 119 and racing begins on
                // the 120th step.
                session.countdownTicks--
                when (session.countdownTicks) {
                    30 -> ArcadeSounds.play(player, ModSounds.DERBY_GO.get(), 1.0f, 1.0f)
                    60, 90 -> ArcadeSounds.play(player, ModSounds.DERBY_COUNTDOWN.get(), 1.0f, 1.0f)
                }
                if (session.countdownTicks <= 0) {
                    session.phase = PHASE_RACING
                    session.message = "GO"
                }
            }
            PHASE_RACING -> {
                // Feebas is left out entirely: it never moves and counts toward neither the leader
                // position nor the pack average.
                val activeRacers = session.racers.filter { it.species != SPECIES_FEEBAS }
                // Smallest x is the front runner, since racers move toward lower x.
                val leaderX = activeRacers.minOf { it.x }
                // Average of the rolled raceSpeed values, not of the current speeds.
                val packAverageSpeed = activeRacers.map { it.raceSpeed }.average()
                activeRacers.forEach { racer ->
                    val target = targetSpeed(racer, leaderX, packAverageSpeed)
                    val speedChange = (target - racer.currentSpeed)
                        .coerceIn(-MAX_DECELERATION, MAX_ACCELERATION)
                    racer.currentSpeed = (racer.currentSpeed + speedChange)
                        .coerceIn(0.0, MAX_RACE_SPEED)
                    // Moves half the current speed per step; at speed 6 that is 3 px, so 768 px at
                    // that pace takes 256 steps.
                    racer.x -= racer.currentSpeed / 2.0
                }
                // All racers move before this check, so when several cross in the same step their
                // final x values decide the order.
                if (activeRacers.any { it.x <= RACE_FINISH_X.toDouble() }) finishRace(player, session)
            }
            PHASE_RESULT -> {
                // After RESULT_TICKS steps a new field is drawn and the phase returns to SELECT;
                // tickAll sends that reset state and then stops advancing the session.
                session.delay--
                if (session.delay <= 0) prepareNextRace(session)
            }
        }
    }

    /**
     * Placement 2 means first place, alone or tied for it. The bet was already taken, so
     * potentialWin is the full return: a payout id 4 bet of 20 pays back 30, a net gain of 10.
     */
    private fun finishRace(player: ServerPlayer, session: DerbySession) {
        assignPlacements(session)
        // A selected index outside the placement list counts as a loss.
        val won = session.placements.getOrElse(session.selectedRacer) { 0 } == 2
        if (won) {
            session.lastWin = session.potentialWin
            CoinEconomy.giveArcadeCoins(player, session.lastWin)
            session.message = "WIN ${session.lastWin}"
        } else {
            session.lastWin = 0
            session.message = "LOSE"
        }
        ArcadeSounds.play(player, ModSounds.DERBY_END.get(), 1.0f, 1.0f)
        session.phase = PHASE_RESULT
        session.delay = RESULT_TICKS
        // The coin count is read after the payout has been given.
        MiniGamesArcade.LOGGER.info(
            "Derby finished: player=${player.name.string}, selected=${session.selectedRacer + 1}, " +
                "won=$won, payout=${session.lastWin}, coins=${CoinEconomy.countArcadeCoins(player)}"
        )
    }

    // Leader gets 2, runner-up 1, the rest 0; racers tied on position share the earlier placement.
    private fun assignPlacements(session: DerbySession) {
        // Ascending x puts the front runner first; Feebas, still at 784, sorts last unless tied.
        // With x values 16, 16 and 40, the first two both get 2 and the third gets 0, so no racer
        // gets 1.
        val sorted = session.racers.mapIndexed { index, racer -> index to racer.x }
            .sortedBy { it.second }
        val placements = MutableList(6) { 0 }
        sorted.forEachIndexed { order, ranked ->
            placements[ranked.first] = when {
                order > 0 && ranked.second == sorted[order - 1].second -> placements[sorted[order - 1].first]
                order == 0 -> 2
                order == 1 -> 1
                else -> 0
            }
        }
        session.placements = placements
    }

    /**
     * Clears all betting and timing fields and draws a fresh field; tickCounter is left running.
     */
    private fun prepareNextRace(session: DerbySession) {
        session.phase = PHASE_SELECT
        session.menuPosition = 0
        session.selectedRacer = 0
        session.bet = 0
        session.potentialWin = 0
        session.lastWin = 0
        session.delay = 0
        session.countdownTicks = 0
        session.message = "SELECT"
        session.placements = MutableList(6) { 0 }
        generateRacers(session)
    }

    /**
     * Every slot starts as a random species from 0 to 4. At most one slot is then replaced: Feebas
     * with a 1 in 100 chance, otherwise Rattata or Rapidash with a one-in-three chance each.
     */
    private fun generateRacers(session: DerbySession) {
        val species = MutableList(6) { Random.nextInt(5) }
        when (Random.nextInt(100)) {
            99 -> species[Random.nextInt(6)] = SPECIES_FEEBAS
            else -> when (Random.nextInt(300)) {
                in 100..199 -> species[Random.nextInt(6)] = SPECIES_RATTATA
                in 200..299 -> species[Random.nextInt(6)] = SPECIES_RAPIDASH
            }
        }

        // Conditions are zero-based; three distinct racers get conditions 4, 3 and 2.
        val conditions = MutableList(6) { Random.nextInt(2) }
        // The remaining three racers keep a random condition of 0 or 1; the rerolls keep the three
        // chosen slots distinct.
        val first = Random.nextInt(6)
        conditions[first] = 4
        var second = Random.nextInt(6)
        while (second == first) second = Random.nextInt(6)
        conditions[second] = 3
        var third = Random.nextInt(6)
        while (third == first || third == second) third = Random.nextInt(6)
        conditions[third] = 2

        val usedPonytaNames = mutableSetOf<String>()
        session.racers = MutableList(6) { index ->
            val speciesId = species[index]
            // A 1 in 8192 chance per racer.
            val shiny = Random.nextInt(8192) == 777
            val condition = conditions[index]
            // Species missing from the table fall back to the base pair 4.0 and 5.0.
            val baseSpeeds = speeds[speciesId] ?: Pair(4.0, 5.0)
            // Each condition step adds 10%: species 4 at condition 4 gets a start speed of 3.0 *
            // 1.4 = 4.2 and a race speed of 6.0 * 1.4 = 8.4.
            val startSpeed = baseSpeeds.first * (1.0 + condition / 10.0)
            val raceSpeed = baseSpeeds.second * (1.0 + condition / 10.0)
            // The pace fields start at zero; adjustByRandom overwrites them in startRace, which is
            // the only way into racing.
            DerbyRacer(
                species = speciesId,
                shiny = shiny,
                condition = condition,
                name = pickName(speciesId, usedPonytaNames),
                startSpeed = startSpeed,
                raceSpeed = raceSpeed,
                finishSpeed = raceSpeed,
                finishPushProgress = 0.7,
                paceCycles = 0.0,
                paceAmplitude = 0.0,
                pacePhase = 0.0,
                payoutId = payoutId(speciesId, condition),
            )
        }
    }

    /**
     * Ordinary species draw a name not yet used in this field, falling back to the full list if
     * all are taken; the other species draw freely from their own lists.
     */
    private fun pickName(species: Int, usedPonytaNames: MutableSet<String>): String {
        if (species < SPECIES_RATTATA) {
            val available = ponytaNames.filterNot { it in usedPonytaNames }.ifEmpty { ponytaNames }
            return available.random().also(usedPonytaNames::add)
        }
        return when (species) {
            SPECIES_RATTATA -> rattataNames.random()
            SPECIES_RAPIDASH -> rapidashNames.random()
            SPECIES_FEEBAS -> feebasNames.random()
            else -> ponytaNames.random()
        }
    }

    /**
     * Maps species and 1-based condition to a payout tier, where a lower id pays less. For
     * example, an ordinary species at zero-based condition 4 becomes condition 5 and gets id 2,
     * while a Rattata at condition 1 gets id 6.
     */
    private fun payoutId(species: Int, conditionZeroBased: Int): Int {
        val condition = conditionZeroBased + 1
        return when {
            species == SPECIES_FEEBAS -> 7
            species == SPECIES_RAPIDASH && condition >= 4 -> 1
            species < SPECIES_RATTATA && condition == 5 -> 2
            species == SPECIES_RAPIDASH && condition < 4 -> 2
            species < SPECIES_RATTATA && condition == 4 -> 3
            species == SPECIES_RATTATA && condition == 5 -> 3
            species < SPECIES_RATTATA && condition in 2..3 -> 4
            species == SPECIES_RATTATA && condition in 3..4 -> 4
            species < SPECIES_RATTATA && condition == 1 -> 5
            species == SPECIES_RATTATA && condition == 2 -> 5
            species == SPECIES_RATTATA && condition == 1 -> 6
            else -> 4
        }
    }

    /**
     * Integer division truncates: a payout id 3 bet of 10 returns 13, and a payout id 1 bet of 15
     * returns 16. Id 7 pays the fixed maximum whatever the bet.
     */
    private fun payoutFor(payoutId: Int, bet: Int): Int {
        if (bet <= 0) return 0
        val earnings = when (payoutId) {
            1 -> bet * 11 / 10
            2 -> bet * 12 / 10
            3 -> bet * 13 / 10
            4 -> bet * 15 / 10
            5 -> bet * 2
            6 -> bet * 3
            7 -> 999_999_999
            else -> 0
        }
        return earnings.coerceAtMost(999_999_999)
    }

    /**
     * Replaces each racer with a copy holding newly rolled speeds and pace-wave settings. Feebas
     * gets all speeds zeroed and keeps only its phase.
     */
    private fun adjustByRandom(session: DerbySession) {
        var profileIndex = 0
        session.racers.replaceAll { racer ->
            val pacePhase = TWO_PI * profileIndex++ / session.racers.size + Random.nextDouble(-0.2, 0.21)
            if (racer.species == SPECIES_FEEBAS) {
                return@replaceAll racer.copy(
                    startSpeed = 0.0,
                    raceSpeed = 0.0,
                    finishSpeed = 0.0,
                    paceCycles = 0.0,
                    paceAmplitude = 0.0,
                    pacePhase = pacePhase,
                    currentSpeed = 0.0,
                )
            }

            var startSpeed = racer.startSpeed
            var raceSpeed = racer.raceSpeed
            // Race speed is shifted with probability 50 in 55, by less than 1.36 either way.
            if (Random.nextInt(55) < 50) {
                val adjustment = Random.nextDouble(0.0, 1.36)
                raceSpeed += if (Random.nextBoolean()) adjustment else -adjustment
            }
            // Start speed is shifted with probability 50 in 65, by less than 0.41 either way.
            if (Random.nextInt(65) < 50) {
                val adjustment = Random.nextDouble(0.0, 0.41)
                startSpeed += if (Random.nextBoolean()) adjustment else -adjustment
            }
            raceSpeed = raceSpeed.coerceIn(MIN_RACE_SPEED, MAX_RACE_SPEED)
            // This clamp also lifts a start speed below 1.5, such as the base 3.0 of species 1
            // after a large downward shift, back to 1.5.
            startSpeed = startSpeed.coerceIn(MIN_RACE_SPEED, MAX_RACE_SPEED)
            // Finish speed lands within about 1.5 of the race speed and is then clamped to the
            // same bounds.
            val finishSpeed = (raceSpeed + Random.nextDouble(-1.5, 1.51))
                .coerceIn(MIN_RACE_SPEED, MAX_RACE_SPEED)
            racer.copy(
                startSpeed = startSpeed,
                raceSpeed = raceSpeed,
                finishSpeed = finishSpeed,
                // Each Pokemon's finishing kick starts at a different track position.
                finishPushProgress = Random.nextDouble(0.8, 0.84),
                // Different cycle counts make the racers' pace waves overlap.
                paceCycles = Random.nextDouble(0.8, 1.61),
                paceAmplitude = Random.nextDouble(2.4, 3.61),
                pacePhase = pacePhase,
                currentSpeed = 0.0,
            )
        }
    }

    /**
     * Blends three paces by track progress: launch pace, then the contested pace, then
     * finishSpeed. At progress 0.5 with finishPushProgress 0.82, the launch and fade-in blends are
     * both 1 and the finish blend is 0, so the result is the contested pace alone.
     */
    private fun targetSpeed(racer: DerbyRacer, leaderX: Double, packAverageSpeed: Double): Double {
        val distance = (RACE_START_X - RACE_FINISH_X).toDouble()
        // Clamped so the blends stay in range even once a racer has passed the finish line.
        val progress = ((RACE_START_X - racer.x) / distance).coerceIn(0.0, 1.0)
        // Ease into the launch pace and out into the racer's fixed finishing pace.
        val launchBlend = smoothStep((progress / LAUNCH_PORTION).coerceIn(0.0, 1.0))
        val launchSpeed = racer.startSpeed * START_PACE_FACTOR
        val contestFadeIn = smoothStep(
            ((progress - CONTEST_FADE_IN_START) / CONTEST_FADE_IN_LENGTH).coerceIn(0.0, 1.0)
        )
        val finishBlend = smoothStep(
            ((progress - racer.finishPushProgress) / FINAL_PACE_TRANSITION).coerceIn(0.0, 1.0)
        )
        val contestEnvelope = contestFadeIn * (1.0 - finishBlend)
        val paceWave = sin(progress * racer.paceCycles * TWO_PI + racer.pacePhase) *
            racer.paceAmplitude
        // Positive only for racers more than 1.5 px behind the leader; the leader itself gets 0.
        val gapToLeader = (racer.x - leaderX - CATCH_UP_DEAD_ZONE).coerceAtLeast(0.0)
        val catchUpBoost = (gapToLeader * PACK_CATCH_UP_PER_PIXEL).coerceIn(0.0, MAX_PACK_CATCH_UP)
        // Derive a contest pace from the pack instead of lowering stronger Pokemon's
        // ceiling.
        val contestBaseSpeed = maxOf(
            racer.raceSpeed,
            lerp(packAverageSpeed, racer.raceSpeed, CONTEST_INDIVIDUAL_PACE_WEIGHT),
        )
        // The wave and boost are scaled by the envelope, so neither affects the launch or the
        // finishing stretch.
        val contestedSpeed = contestBaseSpeed + (paceWave + catchUpBoost) * contestEnvelope
        val launchTarget = lerp(launchSpeed, contestedSpeed, launchBlend)
        return lerp(launchTarget, racer.finishSpeed, finishBlend)
            .coerceIn(MIN_RACE_SPEED, MAX_RACE_SPEED)
    }

    /**
     * Cubic ease with flat ends: inputs 0, 0.5 and 1 give 0, 0.5 and 1. Callers clamp the input to
     * 0..1 first.
     */
    private fun smoothStep(value: Double): Double = value * value * (3.0 - 2.0 * value)

    /**
     * An amount of 0 gives start and 1 gives end.
     */
    private fun lerp(start: Double, end: Double, amount: Double): Double =
        start + (end - start) * amount

    /**
     * Creates the session on first use.
     */
    private fun getSession(player: ServerPlayer): DerbySession = SessionManager.getOrCreate(player.uuid, SESSION_TYPE)

    /**
     * Sends a full snapshot of the session; the override changes only the message sent, not
     * session.message.
     */
    private fun sendState(player: ServerPlayer, messageOverride: String? = null) {
        val session = getSession(player)
        NetworkManager.sendToPlayer(player, DerbyStatePacket(
            coins = CoinEconomy.countArcadeCoins(player),
            phase = session.phase,
            menuPosition = session.menuPosition,
            selectedRacer = session.selectedRacer,
            bet = session.bet,
            potentialWin = session.potentialWin,
            lastWin = session.lastWin,
            countdownTicks = session.countdownTicks,
            tickCounter = session.tickCounter,
            species = session.racers.map { it.species },
            shiny = session.racers.map { it.shiny },
            conditions = session.racers.map { it.condition },
            payoutIds = session.racers.map { it.payoutId },
            racerX = session.racers.map { (it.x * 100.0).roundToInt() },
            names = session.racers.map { it.name },
            placements = session.placements,
            message = messageOverride ?: session.message,
        ))
    }

    /**
     * Keeps the result non-negative for negative inputs: ((-1 % 6) + 6) % 6 = 5.
     */
    private fun floorMod(value: Int, mod: Int): Int = ((value % mod) + mod) % mod
}
