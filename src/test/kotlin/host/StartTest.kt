/*
 * Checks the shared host after start: the mod's config folder holds the config, keybinds, client
 * and two gacha files, and the home command opens HomeScreen drawing Arcade, Snake and Gengar
 * Pinball; Escape is then pressed.
 */
package host

import com.talvario.cobblemonminigames.home.HomeScreen
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `the mod starts, writes its config and opens home through its packets`() {
        // Reading host starts the shared host if no earlier test has.
        val host = TestHost.host
        val dir = TestHost.configDir.resolve("cobblemonminigames")
        for (file in listOf("config.yml", "keybinds.yml", "client.yml", "gacha/basic.yml", "gacha/master.yml")) {
            assertTrue(Files.isRegularFile(dir.resolve(file)), file)
        }
        host.input("/cobblemonminigames home")
        assertTrue(host.client.screen is HomeScreen)
        assertTrue(TestHost.drawn().containsAll(listOf("Arcade", "Snake", "Gengar Pinball")), TestHost.drawn().toString())
        host.input("key ESCAPE")
    }
}
