package architectury_inject_cobblemonminigames_common_96b1afd44e7444b9b65193088f855ef8_b97e70a86f5fecd6e6762bb2fcf1231514013ba15472908c1b4e4eef03686469cobblemonminigamescommondevjar;

/**
 * Platform methods for the current platform.
 */
public final class PlatformMethods {
    /**
     * Returns the current platform target.
     *
     * @return the platform target
     */
    public static String getCurrentTarget() {
        // Fixed string for this build; callers comparing targets get "neoforge" every time.
        return "neoforge";
    }
}
