// Stand-in for Minecraft's chat colours and formats.
package net.minecraft;

/**
 * Lacks most of Minecraft's colours and every format such as BOLD.
 */
public enum ChatFormatting {
    GRAY('7', 0xAAAAAA),
    GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555), LIGHT_PURPLE('d', 0xFF55FF), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
    RESET('r', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) { this.code = code; this.color = color; }

    public Integer getColor() { return color; }
    public boolean isColor() { return color != null; }
    @Override public String toString() { return "\u00a7" + code; }
}
