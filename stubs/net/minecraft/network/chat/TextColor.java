// Stand-in for Minecraft's text colour (RGB).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) { this.value = value; }

    public static TextColor fromLegacyFormat(ChatFormatting f) { return f.isColor() ? new TextColor(f.getColor()) : null; }
    public int getValue() { return value; }
    @Override public boolean equals(Object o) { return o instanceof TextColor c && c.value == value; }
    @Override public int hashCode() { return value; }
    /**
     * Always prints hex here, where Minecraft prints a legacy colour by its name.
     */
    @Override public String toString() { return String.format("#%06X", value); }
}
