// Stand-in for Minecraft's font: every character is 6 px wide, lines are 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures every code point as 6 pixels, § formatting codes included, unlike Minecraft's per-glyph
 * widths that skip those codes.
 */
public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    // Greedy word wrap by width; explicit newlines break too, a word wider than the line is cut.
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        String all = text.getString();
        if (all.isEmpty()) return out;
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : all.split("\n", -1)) {
            List<String> lines = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (count(candidate) <= maxChars) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) lines.add(line.toString());
                line.setLength(0);
                while (count(word) > maxChars) {
                    int cut = word.offsetByCodePoints(0, maxChars);
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            lines.add(line.toString());
            // Each line keeps only the outer style of the whole text, so styles on parts of the
            // Component are lost, unlike Minecraft's split.
            for (String l : lines) out.add(Component.literal(l).setStyle(text.getStyle()).getVisualOrderText());
        }
        return out;
    }

    private static int count(String s) {
        return s.codePointCount(0, s.length());
    }

    static String plain(FormattedCharSequence text) {
        StringBuilder sb = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }
}
