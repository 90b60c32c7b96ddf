package com.talvario.cobblemonminigames.games.pinball

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Simulation of the pinball minigame tables: ball physics in 8.8 fixed point,
 * the two flippers, and each table's targets (Meowth, Seel, Diglett, Gengar).
 * The ball's pixel position is x shr 8, y shr 8, with y 0 at the top.
 */
class PinballSimulation(
    val table: PinballTable,
    private val random: Random = Random.Default,
    durationFrames: Int = table.duration,
) {
    init { require(durationFrames > 0) }

    /** Counts bounces; incremented on every hit. */
    var hitSerial = 0
        private set

    // ---- The ball ----
    var x = 0xA600        // fixed point: the on-screen pixel is x shr 8
    var y = 0x4600
    var vx = 0x40
    var vy = 0
    var spin = 0
    var frame = 0        // frame counter, drives the animations

    // ---- Game state ----
    var state = 0        // 0 idle, 1 playing, 2 finished
    var remaining = durationFrames
    /** Minigame score. */
    var score = 0
    /** Current hit streak. */
    var streak = 0
    /** Seel: 0 swimming, 1 a seel is up. Gengar: 0 Gastly, 1 Haunter, 2 Gengar. */
    var phase = 0
    /** True while the ball is still in the launch lane. */
    var entering = true
    /** 0x000 = held down, 0xFFF = raised. */
    var left = 0
    var right = 0
    var won = false

    private val map = PinballData.bytes("bg_collision_map_${table.id}").copyOf()
    private val entranceMap = PinballData.bytes("bg_collision_map_${table.id}_entrance")
    private val masks = PinballData.bytes("bg_collision_masks_${table.id}")

    // The 16 points around the ball tested against the walls.
    private val offsets = arrayOf(
        4 to 0, 4 to 1, 3 to 3, 1 to 4, 0 to 4, -1 to 4, -3 to 3, -4 to 1,
        -4 to 0, -4 to -1, -3 to -3, -1 to -4, 0 to -4, 1 to -4, 3 to -3, 4 to -1,
    )

    // Diglett: one bit per knocked-down Diglett, then Dugtrio's hits.
    var diglettMask = 0
    var bossHits = 0
    private var dugtrioStunned = 0

    // Meowth (and Gengar's boss): target position in fixed point, walking
    // direction and hit cooldown.
    private var cooldown = 0
    private var direction = 1
    private var targetX = 0x2800
    private var targetY = 0x2800
    internal val jewels = mutableListOf<Jewel>()

    // Seel: three seels swimming across; one at a time pops up to be hit.
    private val seelX = intArrayOf(0x6E00, 0x2E00, 0x4E00)
    private val seelDirection = intArrayOf(1, -1, 1)
    private var seelIndex = 0
    private var seelClock = 60

    // Gengar: three Gastly, then two Haunter, then Gengar himself; the
    // gravestones crumble when Gengar appears (see crumbleGravestones).
    private val ghostX = intArrayOf(0x1800, 0x6000, 0x4000)
    private val ghostDirection = intArrayOf(1, 1, 1)
    private val ghostCooldown = IntArray(3)

    fun start() { check(state == 0); state = 1
        if (table == PinballTable.DIGLETT) repeat(31) { setDiglett(it, true) }
    }

    fun finish() { state = 2 }

    val winnings: Int
        get() = when (table) {
            PinballTable.MEOWTH -> score * 3
            PinballTable.SEEL -> score * 4
            // Score tops out at 31 here, one per Diglett, so 31 pays the flat 100 until Dugtrio
            // falls.
            PinballTable.DIGLETT -> if (won) 150 else if (score >= 31) 100 else score * 3
            // Example: 14 points pays 3 * 10 + 7 * 4 = 58; scores above 20 add nothing more.
            PinballTable.GENGAR -> if (won) 250 else 3 * minOf(score, 10) + 7 * (score - 10).coerceIn(0, 10)
        }

    fun step(input: Int) {
        if (state != 1) return
        frame++
        if (--remaining <= 0) { remaining = 0; finish(); return }
        if (cooldown > 0) cooldown--
        updateTargets()
        // Targets update before this check, so a win scored in collision ends the game on the next
        // tick.
        if (won) { finish(); return }
        // After a lost ball, wait out the respawn delay.
        if (respawn > 0) { respawn--; return }
        if (entering && x shr 8 < 0x90) entering = false

        // Gravity, then clamp the speed.
        vy = (vy + 11).coerceIn(-0x7FF, 0x7FF)
        vx = vx.coerceIn(-0x7FF, 0x7FF)
        val oldLeft = left
        val oldRight = right
        // Each tick a flipper moves 0x333, so it takes five ticks to go fully up or down.
        left = (left + if (input and 1 != 0) 0x333 else -0x333).coerceIn(0, 0xFFF)
        right = (right + if (input and 2 != 0) 0x333 else -0x333).coerceIn(0, 0xFFF)

        // Flippers win over objects, objects over walls; the wall check always
        // runs since it also pushes the ball out of the wall.
        val flipper = flipperCollision(false, oldRight, right)
            ?: flipperCollision(true, oldLeft, left)
        val obj = if (flipper == null) objectCollision() else null
        val wall = staticCollision()
        val hit = flipper ?: obj ?: wall
        if (hit != null) bounce(hit)

        // Each move is limited to 0x4FF, under 5 pixels per tick, while the stored speed may go up
        // to 0x7FF.
        x = (x + vx.coerceIn(-0x4FF, 0x4FF)).coerceAtLeast(0)
        y = (y + vy.coerceIn(-0x4FF, 0x4FF)).coerceAtLeast(0)
        // Below the flippers the ball is lost.
        if (y shr 8 > 0xA8) loseBall()
    }

    private fun bounce(c: Collision) {
        // Rotate the velocity into the surface's frame; when moving into the
        // surface, reflect and damp that part, feed the spin into the other,
        // then rotate back.
        val t = (c.angle and 0xFF) * Math.PI / 128
        // The normal is in 8.8 fixed point; angle counts 256 steps per full turn, so 0x40 is a
        // quarter turn.
        val ny = (sin(t) * 256).toInt(); val nx = (cos(t) * 256).toInt()
        var rx = vx * nx / 256 + vy * ny / 256
        var ry = vy * nx / 256 - vx * ny / 256
        // Only a velocity pointing into the surface is reflected; a ball already leaving keeps its
        // velocity and spin, and hitSerial is not counted.
        if (ry >= 0) {
            // Reflected speed is (2 + amplification)/8 of the incoming part, so with no
            // amplification it keeps a quarter; force then adds extra outward speed.
            ry = -((2 + c.amplification) * ry / 8) - c.force
            rx += spin / 2
            // The spin is wrapped to a signed byte, so it stays in -128..127 whatever rx is.
            spin = (rx * 4 shr 8).toByte().toInt()
            hitSerial++
        }
        vx = rx * nx / 256 - ry * ny / 256
        vy = ry * nx / 256 + rx * ny / 256
    }

    // ---- Collision sources ----

    private fun flipperCollision(isLeft: Boolean, previous: Int, current: Int): Collision? {
        val bx = (x shr 8) - (if (isLeft) 0x43 else 0x5D) + 0x18
        val by = (y shr 8) - 0x7A + 0x10
        if (bx !in 0 until 48 || by !in 0 until 32) return null
        // The right flipper uses the left flipper's tables mirrored; the negated angle below
        // mirrors its normal too.
        val x1 = if (isLeft) bx else 0x30 - bx
        if (x1 !in 0 until 48) return null
        val radii = PinballData.bytes("flipper_radii")
        val angles = PinballData.bytes("flipper_normal_angles")
        // The sweep checks every flipper position passed through this tick;
        // the first one touching the ball wins.
        val states = if (previous <= current) (previous shr 8)..(current shr 8)
            else (previous shr 8) downTo (current shr 8)
        for (s in states) {
            // The flipper tables hold 48 by 32 entries for each position step: 48 * 32 = 1536.
            val i = s * 1536 + x1 * 32 + by
            if (radii[i] != 0) {
                // Only a rising flipper adds force: a falling or still one gives a delta of 0 or
                // less, which is clamped to 0.
                val effective = maxOf(0, ((current - previous) * 4 * PinballData.radii[radii[i]]) shr 8)
                return Collision(if (isLeft) angles[i] else -angles[i], effective,
                    if (current >= previous) 1 else 0)
            }
        }
        return null
    }

    private fun staticCollision(): Collision? {
        // Test 16 points around the ball; off the top or left edge counts as
        // solid, off the right or bottom edge as empty.
        val tiles = IntArray(16)
        // Each of the 16 points is true when it counts as solid; off the top or left edge always
        // counts, off the right or bottom edge never does, and tiles stays 0 for both.
        val outside = BooleanArray(16) { i ->
            val tx = (x shr 8) + offsets[i].first
            val ty = (y shr 8) + offsets[i].second
            if (tx < 0 || ty < 0) true else if (tx >= 256 || ty >= 240) false else {
                val wall = (if (entering) entranceMap else map)[ty / 8 * 32 + tx / 8]
                tiles[i] = wall
                // Tiles 0xE0 and up are flipper tiles; 0xE0-0xEF belong to the left flipper and
                // 0xF0 and up to the right.
                val bits = if (wall < 0xE0) masks[wall * 8 + ty % 8] else {
                    // Flipper tiles take their mask from the flipper's current position.
                    val pos = if (wall < 0xF0) left else right
                    // The flipper's mask frame comes from its position step: below 7, below 14, or
                    // the rest.
                    val frame = if (pos shr 8 < 7) 0 else if (pos shr 8 < 14) 1 else 2
                    val side = if (wall < 0xF0) "left" else "right"
                    PinballData.bytes("flipper_${side}_masks_minigame")[frame * 128 + wall % 16 * 8 + ty % 8]
                }
                bits.toInt() and (1 shl (tx % 8)) != 0
            }
        }
        if (outside.all { it }) return null
        // All solid or all clear gives no usable arc, so neither case produces a collision.
        if (outside.none { it }) return null  // not touching anything
        // Arc detection: the longest run (cyclically) of interacting points
        // decides which pair of normals applies.
        var start = 0; var length = 0
        for (s in 0 until 16) {
            var l = 0
            // Each start point is scanned cyclically, so an arc that wraps from point 15 to point
            // 0 is measured as one run.
            while (l < 16 && outside[(s + l) % 16]) l++
            if (l > length) { start = s; length = l }
        }
        // Index into the 256-entry push and normal tables by first and last point of the solid
        // arc; an arc that wraps past point 15 still yields a valid pair through the modulo.
        val pair = start * 16 + (start + length - 1) % 16
        val fell = tiles[start]
        run {
            val tx = (x shr 8) + offsets[start].first
            val ty = (y shr 8) + offsets[start].second
            // The push is applied at once, before bounce, so the ball moves out of the wall even
            // when a flipper or object hit takes priority.
            x += PinballData.dx[pair]; y += PinballData.dy[pair]
            // Push the ball out of the wall; on the Diglett table the touched
            // tile may be a Diglett or Dugtrio.
            if (table == PinballTable.DIGLETT && !entering) hitDiglett(tx, ty, fell)
        }
        val force = if (table == PinballTable.GENGAR) {
            // These Gengar tiles also give the bounce a fixed 0x100 push.
            if (setOf<Int>(0x19, 0x1A, 0x1B, 0x1C, 0x27, 0x1D, 0x1E, 0x1F, 0x20).contains(fell)) 0x100 else 0
        } else 0
        return Collision(PinballData.normals[pair], force)
    }

    /** Looks up the surface normal in the object's collision image, centred on (cx, cy). */
    private fun shape(name: String, cx: Int, cy: Int, w: Int, h: Int): Collision? {
        val px = (x shr 8) - cx + w / 2
        val py = (y shr 8) - cy + h / 2
        if (px !in 0 until w || py !in 0 until h) return null
        val a = PinballData.bytes("${name}_normal_angles")[py * w + px]
        // 0xFF marks a pixel outside the shape; other values are half angles, so they are doubled
        // into the 256-step scale.
        return if (a == 0xFF) null else Collision(a * 2)
    }

    private fun objectCollision(): Collision? {
        when (table) {
            PinballTable.MEOWTH -> {
                shape("meowth", targetX shr 8, targetY shr 8, 48, 40)?.let {
                    if (cooldown == 0) {
                        cooldown = 30
                        // A hit during cooldown still bounces the ball but drops no jewel; six
                        // jewels already out also means no new one.
                        if (jewels.size < 6) { // at most six jewels at once
                            jewels += Jewel(targetX shr 8, targetY - 0xC00,
                                vx = if (x < targetX) 2 else -2, vy = -512,
                                dest = if (targetY shr 8 < 0x28) 0x48 else 0x58)
                            streak = 0
                        }
                    }
                    return it
                }
                val jewel = jewels.firstOrNull {
                    if (!it.landed) return@firstOrNull false
                    shape("meowth_jewel", it.x, it.y shr 8, 24, 24) != null
                } ?: return null
                jewels.remove(jewel)
                streak = minOf(6, streak + 1)
                score += streak
                won = score >= 20
                // The jewel is looked up again after removal so the ball still bounces off it.
                return shape("meowth_jewel", jewel.x, jewel.y shr 8, 24, 24)
            }

            PinballTable.SEEL -> {
                if (seelClock <= 0 || phase != 1) return null
                shape("seel", seelX[seelIndex] shr 8, 0x1E + seelIndex * 0x1A, 32, 32)?.let {
                    score += streak + 1
                    // The seel streak wraps after 8, so a ninth hit in a row is worth just 1
                    // again.
                    streak = (streak + 1) % 9
                    won = score >= 20
                    nextSeel()
                    return it
                }
            }

            PinballTable.GENGAR -> {
                if (phase < 2) {
                    repeat(if (phase == 0) 3 else 2) { i ->
                        // A ghost on cooldown is gone and can't be hit.
                        if (ghostCooldown[i] > 0) return@repeat
                        val rows = if (phase == 0) intArrayOf(0x18, 0x30, 0x48) else intArrayOf(0x1E, 0x42)
                        shape(if (phase == 0) "gastly" else "haunter",
                            ghostX[i] shr 8, rows[i], 32, if (phase == 0) 32 else 40
                        )?.let {
                            ghostCooldown[i] = 0xB6
                            score++
                            if (score == 10 || score == 20) {
                                phase++  // gastly to haunter, haunter to boss
                                ghostX[0] = 0x5E00
                                ghostX[1] = 0x1E00
                                ghostDirection.fill(1)
                                ghostCooldown.fill(120)
                                if (phase == 2) { targetX = 0x5000; targetY = 0x2800
                                    crumbleGravestones() }
                            }
                            return it
                        }
                    }
                } else if (cooldown == 0) {
                    shape("gengar", targetX shr 8, targetY shr 8, 48, 64)?.let {
                        cooldown = 120
                        bossHits++
                        won = bossHits >= 5
                        return it
                    }
                }
            }

            else -> {}
        }
        return null
    }

    // ---- Targets ----

    private fun updateTargets() {
        if (table == PinballTable.MEOWTH) {
            if (cooldown == 0) {
                targetX += direction * 0x100
                // Meowth turns at the edges 0x18 and 0x88 pixels; every 64 frames the direction
                // and row are drawn again at random.
                if (targetX >= 0x8800 || targetX <= 0x1800) direction = -direction
                if (frame % 64 == 0) { direction = if (random.nextBoolean()) 1 else -1
                    targetY = random.nextInt(32, 49) * 256 }
            }
            jewels.forEach { j ->
                if (j.landed) return@forEach
                j.x += j.vx
                if (j.x < 0x10 || j.x >= 0x94) { j.x = j.x.coerceIn(0x10, 0x94); j.vx = -j.vx }
                j.y += j.vy; j.vy += 64
                if (j.y shr 8 >= j.dest) {
                    // A jewel only lands where no other landed jewel at the same height is within
                    // 16 pixels.
                    if (jewels.any { it !== j && it.landed && it.dest == j.dest && abs(it.x - j.x) < 0x10 }) {
                        j.vy = -0x100  // bounce back up rather than land on another jewel
                    } else { j.y = j.dest * 256; j.landed = true }
                }
            }
            // Only landed jewels age; removal runs the same tick life reaches 0.
            jewels.removeAll { it.landed && --it.life <= 0 }
        }
        if (table == PinballTable.DIGLETT && dugtrioStunned > 0) dugtrioStunned--
        if (table == PinballTable.SEEL) {
            // While a seel is up (phase 1) it holds still; the others keep swimming.
            repeat(3) { i ->
                if (phase == 0 || i != seelIndex) {
                    seelX[i] += seelDirection[i] * 0x34
                    if (seelX[i] >= 0x8800 || seelX[i] <= 0x1800) seelDirection[i] = -seelDirection[i]
                }
            }
            seelClock--
            if (seelClock <= 0) {
                // A longer streak gives less time to hit the seel that is up: 180, 120 or 60
                // ticks.
                if (phase == 0) { phase = 1; seelClock = if (streak < 2) 180 else if (streak < 6) 120 else 60 }
                else { streak = 0; nextSeel() }
            }
        }
        if (table == PinballTable.GENGAR) {
            repeat(3) { i ->
                if (ghostCooldown[i] > 0) { ghostCooldown[i]--; return@repeat }
                val rows = if (phase == 0) intArrayOf(0x18, 0x60, 0x40) else intArrayOf(0x5E, 0x1E, 0x40)
                val lo = rows[i]; val hi = lo + 40
                ghostX[i] += ghostDirection[i] * 0x35
                if (ghostX[i] >= hi * 256 || ghostX[i] <= lo * 256) ghostDirection[i] = -ghostDirection[i]
            }
            if (phase == 2 && cooldown == 0) {
                targetX += direction * 0x35
                if (targetX > 0x7000 || targetX < 0x3000) direction = -direction
            }
        }
    }

    private fun nextSeel() {
        // Adding 1 or 2 mod 3 always picks a different seel.
        phase = 0; seelIndex = (seelIndex + random.nextInt(1, 3)) % 3
        seelClock = random.nextInt(1, 61)
    }

    internal fun crumbleGravestones() = GENGAR_GRAVESTONES.forEach { (cx, cy) ->
        val base = cx + cy * 32
        // The gravestone centres must be at least one tile from the map edge, or the 3x3 clear
        // reaches into a neighbouring row.
        for (c in -1..1) for (r in -1..1) map[base + c + r * 32] = 0
    }

    internal fun collisionTile(tx: Int, ty: Int) = map[ty * 32 + tx]

    // ---- Diglett ----

    private fun setDiglett(i: Int, up: Boolean) {
        val v = PinballData.diglettCoords
        val tile = v[i * 2] + v[i * 2 + 1] * 32
        // Knocked-down Digletts become tile 2, which drops out of the 0x19..0x1B hit check.
        map[tile] = if (up) 0x19 else 2  // top row of the 2x2 block, then the bottom row
        map[tile + 1] = map[tile]
        map[tile + 32] = if (up) 0x1A else 2
        map[tile + 33] = if (up) 0x1B else 2
    }

    private fun hitDiglett(tx: Int, ty: Int, kind: Int) {
        if (kind in 0x19..0x1B) {
            val p = PinballData.diglettCoords
            for (i in 0 until 31) {
                // A tile hits Diglett i when it lies in that Diglett's 2x2 block and he is still
                // up.
                if (tx / 8 - p[i * 2] !in 0..1 || ty / 8 - p[i * 2 + 1] !in 0..1 || diglettMask and (1 shl i) != 0) continue
                diglettMask = diglettMask or (1 shl i)
                score++
                setDiglett(i, false)
                if (score == 31) {
                    // All Digletts are down: put up Dugtrio's tiles (0x14-0x18)
                    // so he can be hit.
                    for (t in 9 * 8..9 * 8 + 3) map[t] = 0x14
                    // Row 13 gets the four tiles 0x15..0x18 in order, one per column.
                    for (t in 13 * 8..13 * 8 + 3) map[t] = 0x15 + t - 13 * 8
                }
                break
            }
        } else if (kind in 0x14..0x18 && score == 31 && cooldown == 0) {
            cooldown = 30
            bossHits++
            won = bossHits >= 3
            dugtrioStunned = DUGTRIO_STUN
        }
    }

    // ---- Book keeping ----

    private var respawn = 0

    /** Puts the ball back in the launch lane; on Diglett a lost ball ends the
     * game, on Meowth and Seel it costs four points. */
    private fun loseBall() {
        // Finishing here ends the Diglett game at once, with no second ball.
        if (table == PinballTable.DIGLETT) { finish(); return }  // no second ball
        if (table == PinballTable.MEOWTH || table == PinballTable.SEEL) score = maxOf(0, score - 4)
        streak = 0
        jewels.clear()
        x = 0xA600; y = 0x4600; vx = 0x40; vy = 0; spin = 0
        entering = true
        // The ball is frozen for 60 ticks before play resumes in the launch lane.
        respawn = 60
    }

    // ---- Drawing ----

    /** A sprite to draw: kind, pixel position, animation frame and horizontal flip. */
    data class Sprite(val kind: Int, val x: Int, val y: Int, val frame: Int = 0, val flip: Boolean = false)

    private data class Collision(val angle: Int, val force: Int = 0, val amplification: Int = 0)

    /** A jewel dropped by Meowth; once landed it can be collected until its life runs out. */
    data class Jewel(var x: Int, var y: Int, var vx: Int, var vy: Int, val dest: Int,
                     var landed: Boolean = false, var life: Int = JEWEL_LIFE)

    /**
     * A stunned Dugtrio shows a fixed frame for each number of hits; otherwise he animates.
     */
    private fun dugtrioFrame(): Int = if (dugtrioStunned > 0)
        when (bossHits) { 1 -> 4; 2 -> 8; else -> 11 }
    else when (bossHits) {
        0 -> 1 + frame / 14 % 3
        1 -> 5 + frame / 14 % 3
        2 -> if (frame % 42 < 14) 9 else 10
        else -> 12
    }

    fun sprites(): List<Sprite> = buildList {
        when (table) {
            PinballTable.MEOWTH -> {
                add(Sprite(0, targetX shr 8, targetY shr 8,
                    if (cooldown > 0) 2 else frame / 8 % 2, flip = direction < 0))
                jewels.forEach { j -> if (!j.landed) add(Sprite(1, j.x, j.y shr 8, 0))
                    else if (j.life > JEWEL_BLINK || (j.life / if (j.life <= 60) 4 else 8) % 2 == 0)
                        add(Sprite(1, j.x, j.y shr 8, 2)) }
            }

            PinballTable.SEEL -> repeat(3) { i -> add(
                Sprite(5, seelX[i] shr 8, 0x1E + i * 0x1A,
                    if (phase == 1 && seelIndex == i) 10 + frame / 30 % 2
                    else frame / 12 % 3,
                    flip = seelDirection[i] < 0))
            }

            PinballTable.DIGLETT -> {
                val v = PinballData.diglettCoords
                repeat(31) { i ->
                    add(Sprite(if (diglettMask and (1 shl i) == 0) 2 else 3, v[i * 2] * 8 + 8, v[i * 2 + 1] * 8 + 8))
                }
                if (score == 31) add(Sprite(4, 80, 16, dugtrioFrame()))
            }

            PinballTable.GENGAR -> {
                if (phase < 2) {
                    repeat(if (phase == 0) 3 else 2) { i ->
                        if (ghostCooldown[i] != 0) return@repeat
                        val kind = if (phase == 0) 6 else 7
                        val rows = if (phase == 0) intArrayOf(0x18, 0x30, 0x48) else intArrayOf(0x1E, 0x42)
                        add(Sprite(kind, ghostX[i] shr 8, rows[i],
                            if (phase == 0) 0 else frame / 13 % 4))
                    }
                } else {
                    add(Sprite(8, targetX shr 8, targetY shr 8,
                        if (cooldown > 0) 3 else frame / 20 % 3))
                }
            }
        }
    }

    companion object {
        /** Tile centres of the 3x3 gravestone blocks cleared when Gengar appears. */
        val GENGAR_GRAVESTONES = listOf(8 to 5, 15 to 4, 4 to 8, 14 to 9)

        const val JEWEL_LIFE = 600
        const val JEWEL_BLINK = 180
        const val DUGTRIO_STUN = 90
    }
}
