/*
 * Declares every sound event the minigames use and queues them on an Architectury deferred
 * register under the cobblemonminigames namespace. The fields stay unset until register() runs,
 * and each call to registerSound in that method fills one field. Each call adds one entry to
 * SOUNDS and returns the supplier that is stored in the field. SOUNDS.register() comes last and
 * passes the whole queued batch to the platform. Game code reads the fields afterwards, so
 * register() must run during mod initialization before any screen or game logic touches them.
 */
package com.talvario.cobblemonminigames.registry

import com.talvario.cobblemonminigames.MiniGamesArcade
import dev.architectury.registry.registries.DeferredRegister
import dev.architectury.registry.registries.RegistrySupplier
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent

/**
 * A singleton, so every caller shares the same supplier fields and the one SOUNDS register.
 */
object ModSounds {
    // Deferred register holding all of the mod's sound events
    val SOUNDS: DeferredRegister<SoundEvent> = DeferredRegister.create("cobblemonminigames", Registries.SOUND_EVENT)

    /**
     * Each lateinit field holds a supplier, not the SoundEvent itself. Reading any of these fields
     * before register() has assigned it throws UninitializedPropertyAccessException rather than
     * returning null.
     */
    lateinit var ENABLED_BUTTON: RegistrySupplier<SoundEvent>
    lateinit var DISABLED_BUTTON: RegistrySupplier<SoundEvent>
    lateinit var ACTION_BUTTON: RegistrySupplier<SoundEvent>
    lateinit var SUCCESS_SOUND: RegistrySupplier<SoundEvent>
    /**
     * The four reward fields are registered under the bare ids common, uncommon, rare and
     * ultra_rare, not under their field names. Any lookup or sound definition must use those
     * strings.
     */
    lateinit var COMMON_REWARD: RegistrySupplier<SoundEvent>
    lateinit var UNCOMMON_REWARD: RegistrySupplier<SoundEvent>
    lateinit var RARE_REWARD: RegistrySupplier<SoundEvent>
    lateinit var ULTRA_RARE_REWARD: RegistrySupplier<SoundEvent>
    lateinit var TICK_SOUND: RegistrySupplier<SoundEvent>

    // Gacha
    lateinit var GACHA_INSERT: RegistrySupplier<SoundEvent>
    /**
     * Gacha fields are assigned in register() in the same order they are declared here.
     */
    lateinit var GACHA_KNOB: RegistrySupplier<SoundEvent>
    lateinit var GACHA_SHAKE: RegistrySupplier<SoundEvent>
    lateinit var GACHA_BALL_BOUNCE: RegistrySupplier<SoundEvent>
    lateinit var GACHA_BALL_OPEN: RegistrySupplier<SoundEvent>
    lateinit var GACHA_REVEAL: RegistrySupplier<SoundEvent>

    // Slot machine
    lateinit var SLOT_BET: RegistrySupplier<SoundEvent>
    lateinit var SLOT_REEL_STOP: RegistrySupplier<SoundEvent>
    /**
     * A payout tick is its own event, separate from the shared TICK_SOUND above, so the two can be
     * given different audio.
     */
    lateinit var SLOT_PAYOUT_TICK: RegistrySupplier<SoundEvent>
    lateinit var SLOT_WIN: RegistrySupplier<SoundEvent>
    lateinit var SLOT_JACKPOT: RegistrySupplier<SoundEvent>
    lateinit var SLOT_TOO_BAD: RegistrySupplier<SoundEvent>
    lateinit var SLOT_EXPLOSION: RegistrySupplier<SoundEvent>
    lateinit var SLOT_GAME_CORNER: RegistrySupplier<SoundEvent>
    /**
     * SLOT_REEL_TIME and SLOT_GAME_CORNER are the last slot entries. Both are assigned before the
     * roulette group in register().
     */
    lateinit var SLOT_REEL_TIME: RegistrySupplier<SoundEvent>

    // Roulette
    lateinit var ROULETTE_SELECT: RegistrySupplier<SoundEvent>
    lateinit var ROULETTE_BOO: RegistrySupplier<SoundEvent>
    lateinit var ROULETTE_BALL_ROLL: RegistrySupplier<SoundEvent>
    lateinit var ROULETTE_BALL_LAND: RegistrySupplier<SoundEvent>
    lateinit var ROULETTE_STUCK: RegistrySupplier<SoundEvent>
    lateinit var ROULETTE_FAIL: RegistrySupplier<SoundEvent>

    // Stacker
    lateinit var STACKER_INTRO: RegistrySupplier<SoundEvent>
    lateinit var STACKER_DROP: RegistrySupplier<SoundEvent>
    lateinit var STACKER_ADVANCE: RegistrySupplier<SoundEvent>
    lateinit var STACKER_SELECT: RegistrySupplier<SoundEvent>
    lateinit var STACKER_POKENAV_ON: RegistrySupplier<SoundEvent>
    lateinit var STACKER_POKENAV_OFF: RegistrySupplier<SoundEvent>
    lateinit var STACKER_PRIZE: RegistrySupplier<SoundEvent>
    lateinit var STACKER_WIN: RegistrySupplier<SoundEvent>
    /**
     * The stacker has two background tracks with distinct ids, stacker_bgm_row7 and
     * stacker_bgm_row8. Each needs its own sound definition.
     */
    lateinit var STACKER_BGM_ROW7: RegistrySupplier<SoundEvent>
    lateinit var STACKER_BGM_ROW8: RegistrySupplier<SoundEvent>

    // Flappy Butterfree
    lateinit var FLAPPY_BUTTERFREE_CRY: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_FLAP: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_HIT: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_COUNTDOWN: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_START: RegistrySupplier<SoundEvent>
    /**
     * FLAPPY_SCORE_C through FLAPPY_SCORE_C_HIGH are eight separate events. flappy_score_c and
     * flappy_score_c_high are different ids, so adding or removing one means changing both this
     * block and the matching block in register().
     */
    lateinit var FLAPPY_SCORE_C: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_SCORE_D: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_SCORE_E: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_SCORE_F: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_SCORE_G: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_SCORE_A: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_SCORE_B: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_SCORE_C_HIGH: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_FAINT: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_GAME_OVER: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_HI_SCORE: RegistrySupplier<SoundEvent>
    lateinit var FLAPPY_BGM: RegistrySupplier<SoundEvent>

    // Derby
    lateinit var DERBY_SELECT: RegistrySupplier<SoundEvent>
    /**
     * DERBY_BET_TICK is separate from SLOT_PAYOUT_TICK and TICK_SOUND, even though all three are
     * named as ticks.
     */
    lateinit var DERBY_BET_TICK: RegistrySupplier<SoundEvent>
    lateinit var DERBY_FAILURE: RegistrySupplier<SoundEvent>
    lateinit var DERBY_CONFIRM_BET: RegistrySupplier<SoundEvent>
    lateinit var DERBY_COUNTDOWN: RegistrySupplier<SoundEvent>
    lateinit var DERBY_GO: RegistrySupplier<SoundEvent>
    lateinit var DERBY_END: RegistrySupplier<SoundEvent>
    lateinit var DERBY_BGM: RegistrySupplier<SoundEvent>

    // Snake
    lateinit var SNAKE_ONIX_CRY: RegistrySupplier<SoundEvent>
    lateinit var SNAKE_START: RegistrySupplier<SoundEvent>
    lateinit var SNAKE_BERRY: RegistrySupplier<SoundEvent>
    lateinit var SNAKE_WALL_HIT: RegistrySupplier<SoundEvent>
    lateinit var SNAKE_GAME_OVER: RegistrySupplier<SoundEvent>
    /**
     * SNAKE_BGM, FLAPPY_BGM and DERBY_BGM are each registered once and shared by anything that
     * plays that game's music.
     */
    lateinit var SNAKE_BGM: RegistrySupplier<SoundEvent>

    // Voltorb Flip
    lateinit var VOLTORB_FLIP_SCROLL: RegistrySupplier<SoundEvent>
    lateinit var VOLTORB_FLIP_SELECT: RegistrySupplier<SoundEvent>
    lateinit var VOLTORB_FLIP_NOTE: RegistrySupplier<SoundEvent>
    lateinit var VOLTORB_FLIP_REVEAL: RegistrySupplier<SoundEvent>
    lateinit var VOLTORB_FLIP_EXPLOSION: RegistrySupplier<SoundEvent>
    /**
     * VOLTORB_FLIP_EXPLOSION and SLOT_EXPLOSION are distinct ids, so the two games can use
     * different explosion audio.
     */
    lateinit var VOLTORB_FLIP_WIN: RegistrySupplier<SoundEvent>

    // Blackjack
    lateinit var BLACKJACK_CURSOR: RegistrySupplier<SoundEvent>
    lateinit var BLACKJACK_BLOCKED: RegistrySupplier<SoundEvent>
    lateinit var BLACKJACK_BET: RegistrySupplier<SoundEvent>
    lateinit var BLACKJACK_CONFIRM: RegistrySupplier<SoundEvent>
    lateinit var BLACKJACK_CHOICE: RegistrySupplier<SoundEvent>
    lateinit var BLACKJACK_DEAL: RegistrySupplier<SoundEvent>
    lateinit var BLACKJACK_NATURAL: RegistrySupplier<SoundEvent>
    lateinit var BLACKJACK_WIN: RegistrySupplier<SoundEvent>
    lateinit var BLACKJACK_LOSE: RegistrySupplier<SoundEvent>
    /**
     * BLACKJACK_PUSH is the final field, and its assignment is the last registerSound call before
     * SOUNDS.register().
     */
    lateinit var BLACKJACK_PUSH: RegistrySupplier<SoundEvent>

    /**
     * Queues one sound on SOUNDS and returns its supplier. The lambda is not run here; the
     * registry calls it later, when the platform processes the deferred register. For example,
     * registerSound("slot_win") builds the location cobblemonminigames:slot_win. The namespace
     * literal must stay equal to the one passed to DeferredRegister.create, so the registry key
     * and the event's own location agree.
     */
    private fun registerSound(name: String): RegistrySupplier<SoundEvent> {
        // Use the Kotlin Lambda expression directly to satisfy SAM interface
        return SOUNDS.register(name) {
            // createVariableRangeEvent gives the event no fixed hearing distance. In Minecraft
            // that distance is then derived from the volume the sound is played at.
            SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("cobblemonminigames", name)
            )
        }
    }

    /**
     * Must be called exactly once, before anything reads the fields. Every field is assigned here,
     * in blocks that mirror the declarations above. The final SOUNDS.register() must stay after
     * all registerSound calls so that the batch it hands over includes every entry.
     */
    fun register() {
        // Logged before any entry is queued, so the message appears even if a later registration
        // step fails.
        MiniGamesArcade.LOGGER.info("Registering custom sounds for cobblemonminigames")

        // The general UI and reward sounds are queued first. They are not tied to any single
        // minigame.
        ENABLED_BUTTON = registerSound("enabled_button")
        DISABLED_BUTTON = registerSound("disabled_button")
        ACTION_BUTTON = registerSound("action_button")
        SUCCESS_SOUND = registerSound("success_sound")
        COMMON_REWARD = registerSound("common")
        UNCOMMON_REWARD = registerSound("uncommon")
        RARE_REWARD = registerSound("rare")
        ULTRA_RARE_REWARD = registerSound("ultra_rare")
        TICK_SOUND = registerSound("tick_sound")

        // The gacha ids all carry the gacha_ prefix that matches their field names.
        GACHA_INSERT = registerSound("gacha_insert")
        GACHA_KNOB = registerSound("gacha_knob")
        GACHA_SHAKE = registerSound("gacha_shake")
        GACHA_BALL_BOUNCE = registerSound("gacha_ball_bounce")
        GACHA_BALL_OPEN = registerSound("gacha_ball_open")
        GACHA_REVEAL = registerSound("gacha_reveal")

        // The slot block registers nine ids. Each one needs a matching entry in the mod's client
        // sound definitions to actually produce audio.
        SLOT_BET = registerSound("slot_bet")
        SLOT_REEL_STOP = registerSound("slot_reel_stop")
        SLOT_PAYOUT_TICK = registerSound("slot_payout_tick")
        SLOT_WIN = registerSound("slot_win")
        SLOT_JACKPOT = registerSound("slot_jackpot")
        SLOT_TOO_BAD = registerSound("slot_too_bad")
        SLOT_EXPLOSION = registerSound("slot_explosion")
        SLOT_GAME_CORNER = registerSound("slot_game_corner")
        SLOT_REEL_TIME = registerSound("slot_reel_time")

        // Roulette
        ROULETTE_SELECT = registerSound("roulette_select")
        ROULETTE_BOO = registerSound("roulette_boo")
        ROULETTE_BALL_ROLL = registerSound("roulette_ball_roll")
        ROULETTE_BALL_LAND = registerSound("roulette_ball_land")
        ROULETTE_STUCK = registerSound("roulette_stuck")
        ROULETTE_FAIL = registerSound("roulette_fail")

        // Stacker
        STACKER_INTRO = registerSound("stacker_intro")
        // The stacker block continues below its existing heading. There are ten stacker ids in
        // total, counting stacker_intro just above.
        STACKER_DROP = registerSound("stacker_drop")
        STACKER_ADVANCE = registerSound("stacker_advance")
        STACKER_SELECT = registerSound("stacker_select")
        STACKER_POKENAV_ON = registerSound("stacker_pokenav_on")
        STACKER_POKENAV_OFF = registerSound("stacker_pokenav_off")
        STACKER_PRIZE = registerSound("stacker_prize")
        STACKER_WIN = registerSound("stacker_win")
        STACKER_BGM_ROW7 = registerSound("stacker_bgm_row7")
        STACKER_BGM_ROW8 = registerSound("stacker_bgm_row8")

        // The Flappy Butterfree block is the largest group, with seventeen ids including the eight
        // score notes.
        FLAPPY_BUTTERFREE_CRY = registerSound("flappy_butterfree_cry")
        FLAPPY_FLAP = registerSound("flappy_flap")
        FLAPPY_HIT = registerSound("flappy_hit")
        FLAPPY_COUNTDOWN = registerSound("flappy_countdown")
        FLAPPY_START = registerSound("flappy_start")
        FLAPPY_SCORE_C = registerSound("flappy_score_c")
        FLAPPY_SCORE_D = registerSound("flappy_score_d")
        FLAPPY_SCORE_E = registerSound("flappy_score_e")
        FLAPPY_SCORE_F = registerSound("flappy_score_f")
        FLAPPY_SCORE_G = registerSound("flappy_score_g")
        FLAPPY_SCORE_A = registerSound("flappy_score_a")
        FLAPPY_SCORE_B = registerSound("flappy_score_b")
        FLAPPY_SCORE_C_HIGH = registerSound("flappy_score_c_high")
        FLAPPY_FAINT = registerSound("flappy_faint")
        FLAPPY_GAME_OVER = registerSound("flappy_game_over")
        FLAPPY_HI_SCORE = registerSound("flappy_hi_score")
        FLAPPY_BGM = registerSound("flappy_bgm")

        // The derby ids are assigned in declaration order, from derby_select to derby_bgm.
        DERBY_SELECT = registerSound("derby_select")
        DERBY_BET_TICK = registerSound("derby_bet_tick")
        DERBY_FAILURE = registerSound("derby_failure")
        DERBY_CONFIRM_BET = registerSound("derby_confirm_bet")
        DERBY_COUNTDOWN = registerSound("derby_countdown")
        DERBY_GO = registerSound("derby_go")
        DERBY_END = registerSound("derby_end")
        DERBY_BGM = registerSound("derby_bgm")

        // The snake block queues six ids, beginning with the cry played under snake_onix_cry.
        SNAKE_ONIX_CRY = registerSound("snake_onix_cry")
        SNAKE_START = registerSound("snake_start")
        SNAKE_BERRY = registerSound("snake_berry")
        SNAKE_WALL_HIT = registerSound("snake_wall_hit")
        SNAKE_GAME_OVER = registerSound("snake_game_over")
        SNAKE_BGM = registerSound("snake_bgm")

        // The Voltorb Flip ids use the voltorb_flip_ prefix, which is longer than the prefixes of
        // the other games.
        VOLTORB_FLIP_SCROLL = registerSound("voltorb_flip_scroll")
        VOLTORB_FLIP_SELECT = registerSound("voltorb_flip_select")
        VOLTORB_FLIP_NOTE = registerSound("voltorb_flip_note")
        VOLTORB_FLIP_REVEAL = registerSound("voltorb_flip_reveal")
        VOLTORB_FLIP_EXPLOSION = registerSound("voltorb_flip_explosion")
        VOLTORB_FLIP_WIN = registerSound("voltorb_flip_win")

        // The blackjack block is the last group queued. Once it finishes, control falls through to
        // SOUNDS.register(), which commits every entry above.
        BLACKJACK_CURSOR = registerSound("blackjack_cursor")
        BLACKJACK_BLOCKED = registerSound("blackjack_blocked")
        BLACKJACK_BET = registerSound("blackjack_bet")
        BLACKJACK_CONFIRM = registerSound("blackjack_confirm")
        BLACKJACK_CHOICE = registerSound("blackjack_choice")
        BLACKJACK_DEAL = registerSound("blackjack_deal")
        BLACKJACK_NATURAL = registerSound("blackjack_natural")
        BLACKJACK_WIN = registerSound("blackjack_win")
        BLACKJACK_LOSE = registerSound("blackjack_lose")
        // If a new field is added, its registerSound call must also go above SOUNDS.register().
        // Otherwise the field stays uninitialized and the sound is never registered.
        BLACKJACK_PUSH = registerSound("blackjack_push")

        // Finalize the registration
        SOUNDS.register()
    }
}
