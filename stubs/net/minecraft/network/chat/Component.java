// Stand-in for Minecraft's text component: literal or translatable text with style and siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    Style getStyle();

    List<Component> getSiblings();

    /** Own text only (translation resolved), without siblings. */
    String getContentsString();

    MutableComponent copy();

    default String getString() {
        StringBuilder sb = new StringBuilder(getContentsString());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }

    /**
     * Text comes out in logical order with colour as its only style, never through the language's
     * visual reordering as in Minecraft.
     */
    default FormattedCharSequence getVisualOrderText() { return visualOrder(Style.EMPTY); }

    private FormattedCharSequence visualOrder(Style parent) {
        Style style = getStyle().applyTo(parent);
        java.util.List<FormattedCharSequence> parts = new java.util.ArrayList<>();
        parts.add(FormattedCharSequence.forward(getContentsString(), style));
        for (Component sibling : getSiblings()) parts.add(((Component) sibling).visualOrder(style));
        return FormattedCharSequence.composite(parts);
    }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent empty() { return literal(""); }
}
