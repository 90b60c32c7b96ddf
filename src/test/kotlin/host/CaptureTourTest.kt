/*
 * Runs the shared test host until its client stops, at most 3000 ticks so a client that never
 * stops fails instead of hanging, then counts the screenshots folder's files whose names start
 * with cmg_.
 */
package host

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/** Runs in its own JVM with -Dcobblemonminigames.screenshots and host.gameDir set (see pom.xml). */
class CaptureTourTest {
    @Test
    fun `the capture tour grabs one file per screen and stops the client`() {
        val host = TestHost.host
        var ticks = 0
        while (host.client.running && ticks++ < 3000) host.tick()
        assertFalse(host.client.running)
        val shots = Files.list(host.client.gameDirectory.toPath().resolve("screenshots")).use { files -> files.map { it.fileName.toString() }.toList() }
        assertEquals(18, shots.count { it.startsWith("cmg_") })
    }
}
