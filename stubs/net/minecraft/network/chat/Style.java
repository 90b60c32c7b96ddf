// Stand-in for Minecraft's text style: the colour; an unset colour inherits from the parent.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null);
    private final TextColor color;

    private Style(TextColor color) { this.color = color; }

    public TextColor getColor() { return color; }
    public Style withColor(ChatFormatting format) { return new Style(TextColor.fromLegacyFormat(format)); }

    /** RESET clears the style, a colour sets it; other formats are not kept. */
    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        return format.isColor() ? withColor(format) : this;
    }

    /** This style with its unset values taken from the parent. */
    public Style applyTo(Style parent) { return color != null ? this : parent; }

    @Override public boolean equals(Object o) { return o instanceof Style s && Objects.equals(color, s.color); }
    @Override public int hashCode() { return Objects.hashCode(color); }
    @Override public String toString() { return "Style{color=" + color + "}"; }
}
