/*
 * Reads named binary resources once into unsigned byte arrays cached by name and exposes 16-bit
 * views of them. The lazy properties load their tables on first access.
 */
package com.talvario.cobblemonminigames.games.pinball

/** Loads pinball lookup tables from packaged binary resources on first use. */
object PinballData {
    private val cache = LinkedHashMap<String, IntArray>()

    /**
     * Locks the whole method, so concurrent first calls for one name read the resource only once.
     */
    @Synchronized
    fun bytes(name: String): IntArray = cache.getOrPut(name) {
        val stream = javaClass.getResourceAsStream("/data/cobblemonminigames/pinball/$name.bin")
            ?: throw IllegalStateException("Missing pinball data: $name")
        // The mask maps each signed byte to 0..255; for example, -1 becomes 255.
        stream.use { input -> input.readBytes().map { it.toInt() and 0xff }.toIntArray() }
    }

    /**
     * Pairs bytes little-endian, and an odd trailing byte is dropped; for example, bytes 0x34 and
     * 0x12 give 0x1234.
     */
    fun words(name: String): IntArray { val bytes = bytes(name); return IntArray(bytes.size / 2) { bytes[it * 2] or (bytes[it * 2 + 1] shl 8) } }
    val normals by lazy { words("sCollisionNormals") }
    /**
     * toShort makes each word signed; for example, 0xFFFF becomes -1.
     */
    val dx by lazy { words("sCollisionXDeltas").map { it.toShort().toInt() }.toIntArray() }
    val dy by lazy { words("sCollisionYDeltas").map { it.toShort().toInt() }.toIntArray() }
    val radii by lazy { words("sFlipperRadiusMagnitudes") }
    val diglettCoords by lazy { words("sDiglettCoords") }
}
