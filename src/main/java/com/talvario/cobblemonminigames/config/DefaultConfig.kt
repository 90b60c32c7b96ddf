/*
 * Loads the arcade mini-game settings from a YAML file and publishes them as volatile, read-only
 * properties on a singleton. loadConfig creates the config folder, then either reads an existing
 * config.yml or writes a default one, and after that loads the gacha list and shop configs from
 * the same folder; any exception ends up in the returned Result and the log. An existing file is
 * parsed to a map, passed through two legacy-key migrations, and merged with defaultConfigMap. The
 * file is rewritten only if that changed anything, and the merged map then goes to applyConfig.
 * applyConfig handles missing sections, wrong types and out-of-range numbers by falling back to
 * defaults or clamping, and until the first load the properties keep their compiled defaults.
 */
package com.talvario.cobblemonminigames.config

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.machine.DedicatedArcadeMachine
import com.talvario.cobblemonminigames.games.gacha.config.GachaConfig
import com.talvario.cobblemonminigames.games.gacha.config.GachaConfigParser
import com.talvario.cobblemonminigames.games.gacha.config.GachaListConfig
import com.talvario.cobblemonminigames.games.pinball.PinballConfig
import com.talvario.cobblemonminigames.games.pinball.PinballTable
import com.talvario.cobblemonminigames.shop.config.ShopConfig
import org.yaml.snakeyaml.Yaml
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.roundToInt
import org.slf4j.Logger

object DefaultConfig {

    /**
     * Subfolder created under the directory given to loadConfig; the gacha list and shop configs
     * are loaded from this same folder.
     */
    private const val CONFIG_DIR_NAME = "cobblemonminigames"
    private const val CONFIG_FILE = "config.yml"

    /**
     * Default entry cost for every game that takes one, except Voltorb Flip, which has its own
     * default.
     */
    private const val DEFAULT_COIN_TO_PLAY = 1
    private const val DEFAULT_VOLTORB_FLIP_COIN_TO_PLAY = 10
    private const val DEFAULT_SCORE_MULTIPLIER = 2.0
    private const val DEFAULT_ROULETTE_LEFT_BET = 1
    private const val DEFAULT_ROULETTE_RIGHT_BET = 3
    private const val DEFAULT_ROULETTE_SERVICE_DAY_BET = 6
    private const val DEFAULT_GAME_ENABLED = true
    private const val DEFAULT_ARCADE_COIN_CRAFTING = true
    private const val DEFAULT_ARCADE_MACHINE_CRAFTING = true
    private const val DEFAULT_GACHA_MACHINE_CRAFTING = true
    private const val DEFAULT_FLAPPY_BIRD_SPEED_BASE = 2.0
    private const val DEFAULT_FLAPPY_BIRD_SPEED_STEP = 0.05
    private const val DEFAULT_FLAPPY_BIRD_SPEED_MAX = 7.0
    private const val DEFAULT_BLOCK_STACKER_ROW_6_PRIZE = 50
    private const val DEFAULT_BLOCK_STACKER_ROW_7_PRIZE = 250
    private const val DEFAULT_BLOCK_STACKER_ROW_8_PRIZE = 1000
    private const val DEFAULT_BLOCK_STACKER_ROW_6_SPEED_FRAMES = 4
    private const val DEFAULT_BLOCK_STACKER_ROW_7_SPEED_FRAMES = 3
    private const val DEFAULT_BLOCK_STACKER_ROW_8_SPEED_FRAMES = 2
    /**
     * Default upper clamp in intValue, so it also caps prizes and roulette bets, not only coin
     * costs; it fits comfortably in an Int.
     */
    private const val MAX_CONFIGURED_COINS = 99_999_999
    // Upper bound for any configured Flappy Bird speed, stored in hundredths.
    private const val MAX_FLAPPY_BIRD_SPEED_HUNDREDTHS = 2000
    // Upper bound for the Block Stacker row speeds, in frames; values below
    // 1 are raised to 1.
    private const val MAX_BLOCK_STACKER_SPEED_FRAMES = 5

    /**
     * Rounds rather than truncates so floating-point error in the product cannot lose a hundredth;
     * e.g. 2.0 gives 200, 0.05 gives 5 and 7.0 gives 700.
     */
    private fun speedHundredthsDefault(value: Double): Int {
        return (value * 100.0).roundToInt()
    }

    @Volatile
    var pinballConfig: PinballConfig = PinballConfig.parse(null)
        private set

    @Volatile
    var snakeCoinToPlay: Int = DEFAULT_COIN_TO_PLAY
        private set

    @Volatile
    var snakeEnabled: Boolean = DEFAULT_GAME_ENABLED
        private set

    @Volatile
    var snakeMultiplier: Double = DEFAULT_SCORE_MULTIPLIER
        private set

    @Volatile
    var flappyBirdCoinToPlay: Int = DEFAULT_COIN_TO_PLAY
        private set

    @Volatile
    var flappyBirdEnabled: Boolean = DEFAULT_GAME_ENABLED
        private set

    @Volatile
    var flappyBirdMultiplier: Double = DEFAULT_SCORE_MULTIPLIER
        private set

    // Flappy Bird speeds are stored as integer hundredths.
    @Volatile
    var flappyBirdSpeedBaseHundredths: Int = speedHundredthsDefault(DEFAULT_FLAPPY_BIRD_SPEED_BASE)
        private set

    @Volatile
    var flappyBirdSpeedStepHundredths: Int = speedHundredthsDefault(DEFAULT_FLAPPY_BIRD_SPEED_STEP)
        private set

    @Volatile
    var flappyBirdSpeedMaxHundredths: Int = speedHundredthsDefault(DEFAULT_FLAPPY_BIRD_SPEED_MAX)
        private set

    @Volatile
    var slotMachineCoinToPlay: Int = DEFAULT_COIN_TO_PLAY
        private set

    @Volatile
    var slotMachineEnabled: Boolean = DEFAULT_GAME_ENABLED
        private set

    @Volatile
    var blockStackerCoinToPlay: Int = DEFAULT_COIN_TO_PLAY
        private set

    @Volatile
    var blockStackerEnabled: Boolean = DEFAULT_GAME_ENABLED
        private set

    @Volatile
    var blockStackerRow6Prize: Int = DEFAULT_BLOCK_STACKER_ROW_6_PRIZE
        private set

    @Volatile
    var blockStackerRow7Prize: Int = DEFAULT_BLOCK_STACKER_ROW_7_PRIZE
        private set

    @Volatile
    var blockStackerRow8Prize: Int = DEFAULT_BLOCK_STACKER_ROW_8_PRIZE
        private set

    @Volatile
    var blockStackerRow6SpeedFrames: Int = DEFAULT_BLOCK_STACKER_ROW_6_SPEED_FRAMES
        private set

    @Volatile
    var blockStackerRow7SpeedFrames: Int = DEFAULT_BLOCK_STACKER_ROW_7_SPEED_FRAMES
        private set

    @Volatile
    var blockStackerRow8SpeedFrames: Int = DEFAULT_BLOCK_STACKER_ROW_8_SPEED_FRAMES
        private set

    @Volatile
    var voltorbFlipCoinToPlay: Int = DEFAULT_VOLTORB_FLIP_COIN_TO_PLAY
        private set

    @Volatile
    var derbyEnabled: Boolean = DEFAULT_GAME_ENABLED
        private set

    @Volatile
    var voltorbFlipEnabled: Boolean = DEFAULT_GAME_ENABLED
        private set

    @Volatile
    var blackjackEnabled: Boolean = DEFAULT_GAME_ENABLED
        private set

    @Volatile
    var rouletteLeftTableBet: Int = DEFAULT_ROULETTE_LEFT_BET
        private set

    @Volatile
    var rouletteEnabled: Boolean = DEFAULT_GAME_ENABLED
        private set

    @Volatile
    var rouletteRightTableBet: Int = DEFAULT_ROULETTE_RIGHT_BET
        private set

    @Volatile
    var rouletteServiceDayBet: Int = DEFAULT_ROULETTE_SERVICE_DAY_BET
        private set

    @Volatile
    var gachaConfig: GachaConfig = GachaConfig.DEFAULT
        private set

    // One crafting toggle per dedicated arcade machine and pinball table recipe.
    private val machineRecipeKeys: List<String> = DedicatedArcadeMachine.entries
        .map { it.recipeConfigKey } +
        PinballTable.entries.map { it.recipeConfigKey }

    /**
     * Keys are exactly machineRecipeKeys, because applyConfig rebuilds the map from that list;
     * extra recipe keys in the YAML never show up here.
     */
    @Volatile
    var machineCrafting: Map<String, Boolean> = machineRecipeKeys.associateWith { DEFAULT_GAME_ENABLED }
        private set

    @Volatile
    var arcadeCoinCrafting: Boolean = DEFAULT_ARCADE_COIN_CRAFTING
        private set

    @Volatile
    var arcadeMachineCrafting: Boolean = DEFAULT_ARCADE_MACHINE_CRAFTING
        private set

    @Volatile
    var basicGachaMachineCrafting: Boolean = DEFAULT_GACHA_MACHINE_CRAFTING
        private set

    @Volatile
    var greatGachaMachineCrafting: Boolean = DEFAULT_GACHA_MACHINE_CRAFTING
        private set

    @Volatile
    var ultraGachaMachineCrafting: Boolean = DEFAULT_GACHA_MACHINE_CRAFTING
        private set

    @Volatile
    var masterGachaMachineCrafting: Boolean = DEFAULT_GACHA_MACHINE_CRAFTING
        private set

    private val LOGGER: Logger = MiniGamesArcade.LOGGER

    // Old Block Stacker speed keys and the row keys that replaced them.
    private val LEGACY_BLOCK_STACKER_SPEED_KEYS = mapOf(
        "prize50SpeedFrames" to "row6SpeedFrames",
        "prize250SpeedFrames" to "row7SpeedFrames",
        "prize1000SpeedFrames" to "row8SpeedFrames",
    )

    /**
     * A key outside machineRecipeKeys is not an error and reads as enabled (true).
     */
    fun isMachineCraftingEnabled(key: String): Boolean {
        return machineCrafting[key] ?: DEFAULT_GAME_ENABLED
    }

    /**
     * Never throws; failures come back as a failed Result, and only the exception message is
     * logged. Steps run in order, so a failure in the main config skips the gacha list and shop
     * loads, and any values applyConfig had already assigned stay in place.
     */
    fun loadConfig(configDir: Path): Result<Unit> {
        val modConfigDir: Path = configDir.resolve(CONFIG_DIR_NAME)
        val result = runCatching {
            // Does nothing if the folder already exists, so repeated loads are fine.
            Files.createDirectories(modConfigDir)
            val configPath = modConfigDir.resolve(CONFIG_FILE)
            if (Files.exists(configPath)) {
                // Reading an existing file may also rewrite it when migrations or missing defaults
                // change its content.
                loadGameConfig(configPath)
            } else {
                createDefaultConfig(configPath)
            }
            // Reached only if the main config loaded or was created without an exception.
            GachaListConfig.loadConfig(modConfigDir)
            ShopConfig.loadConfig(modConfigDir)
        }
        result.onSuccess {
            LOGGER.info("Loaded $CONFIG_DIR_NAME configs at $modConfigDir")
        }.onFailure { error ->
            LOGGER.error("Failed to load $CONFIG_DIR_NAME configs: ${error.message}")
        }
        return result
    }

    private fun loadGameConfig(path: Path) {
        // A root that is not a mapping (an empty file, a scalar or a list) becomes an empty map,
        // so every value comes from the defaults and the file is overwritten with them.
        val loaded = Files.newBufferedReader(path).use { reader ->
            @Suppress("UNCHECKED_CAST")
            (Yaml().load<Any?>(reader) as? Map<Any?, Any?>) ?: emptyMap()
        }
        // Migrations run before the merge so renamed keys already exist when defaults are filled
        // in; otherwise defaults would claim the new names and the legacy values would be lost.
        val migrated = migrateLegacyBlockStackerSpeedKeys(migrateLegacyRecipeSettings(loaded))
        val data = mergeMissingDefaults(migrated, defaultConfigMap())
        // Map equality compares content, so a current file is left untouched; a migration, a
        // missing or null key, or a dropped non-String key makes the maps differ and triggers the
        // rewrite.
        if (data != loaded) {
            Files.newBufferedWriter(path).use { writer ->
                ConfigYaml.dump(data, writer)
            }
            LOGGER.info("Updated $CONFIG_FILE with missing defaults")
        }
        // Applies the merged map, not the raw file content, so defaults for missing keys take
        // effect immediately.
        applyConfig(data)
        LOGGER.info("Loaded $CONFIG_FILE")
    }

    private fun createDefaultConfig(path: Path) {
        // The same map is written and applied, so on first run the file matches the values in use.
        val configMap = defaultConfigMap()
        Files.newBufferedWriter(path).use { writer ->
            ConfigYaml.dump(configMap, writer)
        }
        applyConfig(configMap)
        LOGGER.info("Created default $CONFIG_FILE")
    }

    private fun defaultConfigMap(): Map<String, Any> {
        // Insertion-ordered maps keep the written YAML in this key order.
        val recipes = linkedMapOf<String, Any>(
            "arcadeCoinCrafting" to DEFAULT_ARCADE_COIN_CRAFTING,
            "arcadeMachineCrafting" to DEFAULT_ARCADE_MACHINE_CRAFTING,
            "basicGachaMachineCrafting" to DEFAULT_GACHA_MACHINE_CRAFTING,
            "greatGachaMachineCrafting" to DEFAULT_GACHA_MACHINE_CRAFTING,
            "ultraGachaMachineCrafting" to DEFAULT_GACHA_MACHINE_CRAFTING,
            "masterGachaMachineCrafting" to DEFAULT_GACHA_MACHINE_CRAFTING,
        )
        // After the fixed toggles, adds one enabled entry per dedicated-machine and pinball-table
        // recipe key.
        machineRecipeKeys.forEach { recipes[it] = DEFAULT_GAME_ENABLED }
        return linkedMapOf(
            "pinball" to PinballConfig.defaults(),
            "snake" to linkedMapOf(
                "enabled" to DEFAULT_GAME_ENABLED,
                "coinToPlay" to DEFAULT_COIN_TO_PLAY,
                "multiplier" to DEFAULT_SCORE_MULTIPLIER
            ),
            "flappybird" to linkedMapOf(
                "enabled" to DEFAULT_GAME_ENABLED,
                "coinToPlay" to DEFAULT_COIN_TO_PLAY,
                "multiplier" to DEFAULT_SCORE_MULTIPLIER,
                "speedBase" to DEFAULT_FLAPPY_BIRD_SPEED_BASE,
                "speedStep" to DEFAULT_FLAPPY_BIRD_SPEED_STEP,
                "speedMax" to DEFAULT_FLAPPY_BIRD_SPEED_MAX
            ),
            "slotmachine" to linkedMapOf(
                "enabled" to DEFAULT_GAME_ENABLED,
                "coinToPlay" to DEFAULT_COIN_TO_PLAY
            ),
            "blockstacker" to linkedMapOf(
                "enabled" to DEFAULT_GAME_ENABLED,
                "coinToPlay" to DEFAULT_COIN_TO_PLAY,
                "row6Prize" to DEFAULT_BLOCK_STACKER_ROW_6_PRIZE,
                "row7Prize" to DEFAULT_BLOCK_STACKER_ROW_7_PRIZE,
                "row8Prize" to DEFAULT_BLOCK_STACKER_ROW_8_PRIZE,
                "row6SpeedFrames" to DEFAULT_BLOCK_STACKER_ROW_6_SPEED_FRAMES,
                "row7SpeedFrames" to DEFAULT_BLOCK_STACKER_ROW_7_SPEED_FRAMES,
                "row8SpeedFrames" to DEFAULT_BLOCK_STACKER_ROW_8_SPEED_FRAMES,
            ),
            "derby" to linkedMapOf("enabled" to DEFAULT_GAME_ENABLED),
            "voltorbflip" to linkedMapOf(
                "enabled" to DEFAULT_GAME_ENABLED,
                "coinToPlay" to DEFAULT_VOLTORB_FLIP_COIN_TO_PLAY
            ),
            "blackjack" to linkedMapOf("enabled" to DEFAULT_GAME_ENABLED),
            "roulette" to linkedMapOf(
                "enabled" to DEFAULT_GAME_ENABLED,
                "leftTableBet" to DEFAULT_ROULETTE_LEFT_BET,
                "rightTableBet" to DEFAULT_ROULETTE_RIGHT_BET,
                "serviceDayBet" to DEFAULT_ROULETTE_SERVICE_DAY_BET
            ),
            "gacha" to GachaConfig.DEFAULT.toConfigMap(),
            // Crafting toggles, including one per dedicated machine recipe.
            "recipes" to recipes
        )
    }

    // Copies an existing arcadeMachineCrafting choice to every gacha machine
    // toggle that is missing from the recipes section.
    private fun migrateLegacyRecipeSettings(loaded: Map<Any?, Any?>): Map<Any?, Any?> {
        // The input comes back unchanged when there is no recipes map or no arcadeMachineCrafting
        // entry; a non-Boolean legacy value is copied as it is, and booleanValue decides its
        // meaning later.
        val recipes = loaded["recipes"] as? Map<*, *> ?: return loaded
        val legacyValue = recipes["arcadeMachineCrafting"] ?: return loaded
        val newKeys = listOf(
            "basicGachaMachineCrafting",
            "greatGachaMachineCrafting",
            "ultraGachaMachineCrafting",
            "masterGachaMachineCrafting",
        )
        // Nothing to do once all four gacha keys exist. Example: {arcadeMachineCrafting: false,
        // basicGachaMachineCrafting: true} gives great, ultra and master set to false, while basic
        // stays true.
        if (newKeys.none { it !in recipes }) return loaded

        // Copies instead of mutating, so the data != loaded check in loadGameConfig can still see
        // the change and rewrite the file.
        val migratedRecipes = LinkedHashMap<Any?, Any?>(recipes)
        for (key in newKeys) {
            if (key !in migratedRecipes) migratedRecipes[key] = legacyValue
        }

        val migrated = LinkedHashMap<Any?, Any?>(loaded)
        migrated["recipes"] = migratedRecipes
        return migrated
    }

    // Renames legacy Block Stacker speed keys to the row-based names. A legacy
    // value is kept only when the row-based key is absent; legacy names are
    // dropped either way.
    private fun migrateLegacyBlockStackerSpeedKeys(loaded: Map<Any?, Any?>): Map<Any?, Any?> {
        val blockStacker = loaded["blockstacker"] as? Map<*, *> ?: return loaded
        // Rebuilds the section only if at least one legacy key is present, so an already-migrated
        // file still compares equal and is not rewritten.
        if (LEGACY_BLOCK_STACKER_SPEED_KEYS.keys.none { it in blockStacker }) return loaded

        val migratedBlockStacker = LinkedHashMap<Any?, Any?>()
        // Keeps entry order, and a migrated value takes the legacy key's position. Example:
        // {prize50SpeedFrames: 3, row6SpeedFrames: 4} keeps row6SpeedFrames at 4 and drops
        // prize50SpeedFrames, while {prize250SpeedFrames: 1} becomes {row7SpeedFrames: 1}.
        for ((key, value) in blockStacker) {
            // A non-String key can't be a legacy name, so it is copied through;
            // mergeMissingDefaults drops it later.
            val newKey = (key as? String)?.let(LEGACY_BLOCK_STACKER_SPEED_KEYS::get)
            if (newKey == null) {
                migratedBlockStacker[key] = value
            } else if (newKey !in blockStacker) {
                migratedBlockStacker[newKey] = value
            }
        }

        val migrated = LinkedHashMap<Any?, Any?>(loaded)
        migrated["blockstacker"] = migratedBlockStacker
        return migrated
    }

    /**
     * Keeps every String-keyed loaded entry, unknown keys included, and fills missing or null keys
     * from the defaults. It recurses where both sides are maps and drops non-String keys at every
     * level it visits.
     */
    private fun mergeMissingDefaults(loaded: Map<Any?, Any?>, defaults: Map<String, Any?>): Map<String, Any?> {
        val merged = LinkedHashMap<String, Any?>()
        for ((key, value) in loaded) {
            if (key is String) merged[key] = value
        }

        for ((key, defaultValue) in defaults) {
            val current = merged[key]
            // If the types differ, the loaded value wins: snake: 5 stays 5, and applyConfig then
            // reads that section as absent and uses defaults for all its values.
            merged[key] = if (current is Map<*, *> && defaultValue is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                mergeMissingDefaults(current as Map<Any?, Any?>, defaultValue as Map<String, Any?>)
            } else {
                current ?: defaultValue
            }
        }
        return merged
    }

    private fun applyConfig(data: Map<String, Any?>) {
        // The remaining sections are each cast once; a non-map entry becomes null, and every
        // reader then returns its default. The unchecked cast does not check key types, so String
        // lookups simply miss any other keys.
        pinballConfig = PinballConfig.parse(data["pinball"] as? Map<*, *>)

        @Suppress("UNCHECKED_CAST")
        val snake = data["snake"] as? Map<String, Any?>
        snakeEnabled = booleanValue(snake, "enabled", DEFAULT_GAME_ENABLED)
        // coinToPlay and multiplier look up the section from data again, which gives the same map
        // as the cast above.
        snakeCoinToPlay = coinToPlay(data, "snake")
        snakeMultiplier = multiplier(data, "snake")

        @Suppress("UNCHECKED_CAST")
        val flappyBird = data["flappybird"] as? Map<String, Any?>
        flappyBirdEnabled = booleanValue(flappyBird, "enabled", DEFAULT_GAME_ENABLED)
        flappyBirdCoinToPlay = coinToPlay(data, "flappybird")
        flappyBirdMultiplier = multiplier(data, "flappybird")
        // speedBase is at least 1 hundredth; speedMax is never below speedBase.
        flappyBirdSpeedBaseHundredths = speedHundredthsValue(
            flappyBird,
            "speedBase",
            speedHundredthsDefault(DEFAULT_FLAPPY_BIRD_SPEED_BASE),
            1
        )
        // A step of 0 is allowed, unlike speedBase, whose minimum is 1 hundredth.
        flappyBirdSpeedStepHundredths = speedHundredthsValue(
            flappyBird,
            "speedStep",
            speedHundredthsDefault(DEFAULT_FLAPPY_BIRD_SPEED_STEP),
            0
        )
        // Clamping inside speedHundredthsValue only covers values that were actually read;
        // coerceAtLeast also covers the default. Example: speedBase 10 with speedMax missing gives
        // 700 from the default, which is then raised to 1000.
        flappyBirdSpeedMaxHundredths = speedHundredthsValue(
            flappyBird,
            "speedMax",
            speedHundredthsDefault(DEFAULT_FLAPPY_BIRD_SPEED_MAX),
            flappyBirdSpeedBaseHundredths
        ).coerceAtLeast(flappyBirdSpeedBaseHundredths)

        @Suppress("UNCHECKED_CAST")
        val slotMachine = data["slotmachine"] as? Map<String, Any?>
        slotMachineEnabled = booleanValue(slotMachine, "enabled", DEFAULT_GAME_ENABLED)
        slotMachineCoinToPlay = coinToPlay(data, "slotmachine")

        @Suppress("UNCHECKED_CAST")
        val blockStacker = data["blockstacker"] as? Map<String, Any?>
        blockStackerEnabled = booleanValue(blockStacker, "enabled", DEFAULT_GAME_ENABLED)
        blockStackerCoinToPlay = coinToPlay(data, "blockstacker")
        // Prizes use intValue's default range of 1 to 99,999,999; row6Prize: 0 becomes 1, and
        // "2.9" becomes 2 because toLong truncates.
        blockStackerRow6Prize = intValue(
            blockStacker,
            "row6Prize",
            DEFAULT_BLOCK_STACKER_ROW_6_PRIZE
        )
        blockStackerRow7Prize = intValue(
            blockStacker,
            "row7Prize",
            DEFAULT_BLOCK_STACKER_ROW_7_PRIZE
        )
        blockStackerRow8Prize = intValue(
            blockStacker,
            "row8Prize",
            DEFAULT_BLOCK_STACKER_ROW_8_PRIZE
        )
        // Row speeds are clamped to 1–5 frames; e.g. 0 becomes 1 and 9 becomes 5.
        blockStackerRow6SpeedFrames = intValue(
            blockStacker,
            "row6SpeedFrames",
            DEFAULT_BLOCK_STACKER_ROW_6_SPEED_FRAMES,
            min = 1,
            max = MAX_BLOCK_STACKER_SPEED_FRAMES
        )
        blockStackerRow7SpeedFrames = intValue(
            blockStacker,
            "row7SpeedFrames",
            DEFAULT_BLOCK_STACKER_ROW_7_SPEED_FRAMES,
            min = 1,
            max = MAX_BLOCK_STACKER_SPEED_FRAMES
        )
        blockStackerRow8SpeedFrames = intValue(
            blockStacker,
            "row8SpeedFrames",
            DEFAULT_BLOCK_STACKER_ROW_8_SPEED_FRAMES,
            min = 1,
            max = MAX_BLOCK_STACKER_SPEED_FRAMES
        )

        @Suppress("UNCHECKED_CAST")
        val derby = data["derby"] as? Map<String, Any?>
        derbyEnabled = booleanValue(derby, "enabled", DEFAULT_GAME_ENABLED)

        @Suppress("UNCHECKED_CAST")
        val voltorbFlip = data["voltorbflip"] as? Map<String, Any?>
        voltorbFlipEnabled = booleanValue(voltorbFlip, "enabled", DEFAULT_GAME_ENABLED)
        // Voltorb Flip passes its own default of 10 instead of the shared default of 1.
        voltorbFlipCoinToPlay =
            coinToPlay(data, "voltorbflip", DEFAULT_VOLTORB_FLIP_COIN_TO_PLAY)

        @Suppress("UNCHECKED_CAST")
        val blackjack = data["blackjack"] as? Map<String, Any?>
        blackjackEnabled = booleanValue(blackjack, "enabled", DEFAULT_GAME_ENABLED)

        @Suppress("UNCHECKED_CAST")
        val roulette = data["roulette"] as? Map<String, Any?>
        rouletteEnabled = booleanValue(roulette, "enabled", DEFAULT_GAME_ENABLED)
        // Bets keep intValue's minimum of 1, while coin costs from coinToPlay may be 0.
        rouletteLeftTableBet = intValue(roulette, "leftTableBet", DEFAULT_ROULETTE_LEFT_BET)
        rouletteRightTableBet = intValue(roulette, "rightTableBet", DEFAULT_ROULETTE_RIGHT_BET)
        rouletteServiceDayBet = intValue(roulette, "serviceDayBet", DEFAULT_ROULETTE_SERVICE_DAY_BET)

        @Suppress("UNCHECKED_CAST")
        val gacha = data["gacha"] as? Map<String, Any?>
        gachaConfig = GachaConfigParser.parse(gacha)

        @Suppress("UNCHECKED_CAST")
        val recipes = data["recipes"] as? Map<String, Any?>
        // Built from machineRecipeKeys, so only known recipe keys are read, each defaulting to
        // enabled.
        machineCrafting = machineRecipeKeys.associateWith {
            booleanValue(recipes, it, DEFAULT_GAME_ENABLED)
        }
        arcadeCoinCrafting = booleanValue(
            recipes,
            "arcadeCoinCrafting",
            DEFAULT_ARCADE_COIN_CRAFTING
        )
        arcadeMachineCrafting = booleanValue(
            recipes,
            "arcadeMachineCrafting",
            DEFAULT_ARCADE_MACHINE_CRAFTING
        )
        basicGachaMachineCrafting = booleanValue(
            recipes,
            "basicGachaMachineCrafting",
            DEFAULT_GACHA_MACHINE_CRAFTING
        )
        greatGachaMachineCrafting = booleanValue(
            recipes,
            "greatGachaMachineCrafting",
            DEFAULT_GACHA_MACHINE_CRAFTING
        )
        ultraGachaMachineCrafting = booleanValue(
            recipes,
            "ultraGachaMachineCrafting",
            DEFAULT_GACHA_MACHINE_CRAFTING
        )
        masterGachaMachineCrafting = booleanValue(
            recipes,
            "masterGachaMachineCrafting",
            DEFAULT_GACHA_MACHINE_CRAFTING
        )

    }

    /**
     * A coin cost may be 0 to 99,999,999, e.g. -3 becomes 0; the default is used only when the key
     * is missing, non-numeric or not finite.
     */
    private fun coinToPlay(
        root: Map<String, Any?>,
        game: String,
        default: Int = DEFAULT_COIN_TO_PLAY
    ): Int {
        @Suppress("UNCHECKED_CAST")
        val section = root[game] as? Map<String, Any?>
        return intValue(section, "coinToPlay", default, min = 0)
    }

    /**
     * Zero is allowed; a negative, NaN, infinite or non-numeric value falls back to 2.0. A string
     * "1.5" reads as 1.5, and "Infinity" parses but fails isFinite.
     */
    private fun multiplier(root: Map<String, Any?>, game: String): Double {
        @Suppress("UNCHECKED_CAST")
        val section = root[game] as? Map<String, Any?>
        val value = numericValue(section?.get("multiplier")) ?: return DEFAULT_SCORE_MULTIPLIER
        return if (value.isFinite() && value >= 0.0) value else DEFAULT_SCORE_MULTIPLIER
    }

    private fun intValue(
        section: Map<String, Any?>?,
        key: String,
        default: Int,
        min: Int = 1,
        max: Int = MAX_CONFIGURED_COINS
    ): Int {
        // The finiteness check is needed because NaN.toLong() is 0, which would clamp to min
        // instead of giving the default. Finite values truncate toward zero and saturate at the
        // Long range before clamping: 3.9 gives 3, -5 gives min, and 1e20 gives max.
        val value = numericValue(section?.get(key)) ?: return default
        if (!value.isFinite()) {
            return default
        }
        return value.toLong().coerceIn(min.toLong(), max.toLong()).toInt()
    }

    // Reads a Flappy Bird speed setting as a decimal and returns it as integer
    // hundredths, clamped to [minHundredths, MAX_FLAPPY_BIRD_SPEED_HUNDREDTHS].
    private fun speedHundredthsValue(
        section: Map<String, Any?>?,
        key: String,
        defaultHundredths: Int,
        minHundredths: Int
    ): Int {
        // Clamps before rounding. Examples: speedStep "0.057" gives 5.7 and then 6; speedBase 0 is
        // raised to 1; speedMax 50 gives 5000, clamped to 2000; speedStep 0.004 gives 0.4 and
        // rounds to 0.
        val value = numericValue(section?.get(key)) ?: return defaultHundredths
        if (!value.isFinite()) {
            return defaultHundredths
        }
        val hundredths = value * 100.0
        // A finite input so large that scaling it overflows to infinity returns the default rather
        // than the maximum.
        if (!hundredths.isFinite()) {
            return defaultHundredths
        }
        return hundredths.coerceIn(minHundredths.toDouble(), MAX_FLAPPY_BIRD_SPEED_HUNDREDTHS.toDouble())
            .roundToInt()
    }

    /**
     * Accepts YAML numbers and numeric strings with surrounding whitespace, so 10, "10" and " 2.5
     * " all read. Booleans, maps and lists give null, and strings such as "NaN" parse but are
     * rejected by the isFinite checks in the callers.
     */
    private fun numericValue(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }

    private fun booleanValue(section: Map<String, Any?>?, key: String, default: Boolean): Boolean {
        // Accepts Booleans and only the listed strings, case-insensitive after trimming. A YAML
        // number such as 0 arrives as an Integer, not a String, so it falls back to the default,
        // as does any other unrecognized value.
        return when (val value = section?.get(key)) {
            is Boolean -> value
            is String -> when (value.trim().lowercase()) {
                "1", "true", "yes", "on", "y" -> true
                "0", "false", "no", "off", "n" -> false
                else -> default
            }

            else -> default
        }
    }
}
