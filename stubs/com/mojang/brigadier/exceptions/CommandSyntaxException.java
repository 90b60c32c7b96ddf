// Stand-in for Brigadier's parse/execution error, with the input and the cursor where it happened.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() { return rawMessage; }
    public int getCursor() { return cursor; }

    /** Up to ten characters before the cursor and the rest of the input, marked "<--[HERE]"; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(cursor, input.length());
        // Appends the input after the cursor too; Brigadier's context ends at the cursor.
        return (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c) + input.substring(c) + "<--[HERE]";
    }

    @Override public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }
}
