// Stand-in for Architectury's platform info: config folder, environment and loaded mods.
package dev.architectury.platform;

import dev.architectury.utils.Env;
import java.nio.file.Path;
import java.util.Set;

public final class Platform {
    /**
     * Fixed answers: only these mods count as loaded, and the environment is always client.
     */
    private static final Set<String> MODS = Set.of("minecraft", "neoforge", "architectury", "cobblemon", "cobblemonminigames");

    private Platform() {
    }

    public static Path getConfigFolder() {
        return Path.of(System.getProperty("host.configDir", "run/config"));
    }

    public static Env getEnvironment() {
        return Env.CLIENT;
    }

    public static boolean isModLoaded(String id) {
        return MODS.contains(id);
    }
}
