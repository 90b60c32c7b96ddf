// Stand-in for Minecraft's language manager: the selected language is always en_us.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String getSelected() {
        return "en_us";
    }
}
