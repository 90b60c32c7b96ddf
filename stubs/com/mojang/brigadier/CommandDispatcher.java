// Stand-in for Brigadier's dispatcher: registers literal trees and parses/executes a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>(null, null, null, s -> true);


    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Finds the first complete path (nodes the source may use) whose last node has a command and runs it; otherwise throws the furthest error. */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Brigadier weighs every candidate parse and reports the chosen parse's error; here the
        // first complete depth-first match runs, and the error with the furthest cursor is thrown.
        Failure failure = new Failure();
        Match<S> match = walk(root, new StringReader(input), new LinkedHashMap<>(), source, failure);
        if (match == null) throw failure.error != null ? failure.error : new CommandSyntaxException("Unknown or incomplete command", input, 0);
        return match.node.getCommand().run(new CommandContext<>(source, input, match.arguments));
    }

    private Match<S> walk(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source, Failure failure) {
        String input = reader.getString();
        // A failing branch falls back to its next sibling, arguments included; Brigadier tries
        // only the literal that matches the next word, when one does.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            int start = reader.getCursor();
            Object value;
            try {
                value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Incorrect argument for command", input, reader.getCursor());
            } catch (CommandSyntaxException e) {
                failure.offer(e, !child.isLiteral());
                reader.setCursor(start);
                continue;
            }
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            if (!child.isLiteral()) parsed.put(child.getName(), value);
            if (!reader.canRead()) {
                if (child.getCommand() != null) return new Match<>(child, parsed);
                failure.offer(new CommandSyntaxException("Unknown or incomplete command", input, input.length()), false);
            } else {
                reader.skip();
                Match<S> match = walk(child, reader, parsed, source, failure);
                if (match != null) return match;
            }
            reader.setCursor(start);
        }
        return null;
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {}

    private static final class Failure {
        CommandSyntaxException error;
        boolean fromArgument;

        void offer(CommandSyntaxException e, boolean argument) {
            if (error == null || e.getCursor() > error.getCursor() || (e.getCursor() == error.getCursor() && argument && !fromArgument)) {
                error = e;
                fromArgument = argument;
            }
        }
    }
}
