// Stand-in for Brigadier's command tree node: a literal or an argument, with children, requirement and command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.*;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;

    /** A literal when type is null; the root has a null name. */
    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() { return name; }
    public boolean isLiteral() { return type == null; }
    public Command<S> getCommand() { return command; }
    public boolean canUse(S source) { return requirement.test(source); }

    /** Literals first, then arguments. */
    public Collection<CommandNode<S>> getChildren() {
        List<CommandNode<S>> sorted = new ArrayList<>(children.values());
        sorted.sort(Comparator.comparing(n -> n.isLiteral() ? 0 : 1));
        return sorted;
    }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) { children.put(node.name, node); return; }
        if (node.command != null) existing.command = node.command;
        node.children.values().forEach(existing::addChild);
    }

    /** Parses this node at the reader's cursor: a literal returns null when it matches, an argument its value. */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) return type.parse(reader);
        int start = reader.getCursor();
        int end = reader.getString().indexOf(' ', start);
        String token = reader.getString().substring(start, end < 0 ? reader.getString().length() : end);
        // Brigadier reports a mismatched literal as "Expected literal" with its name.
        if (!token.equals(name)) throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), start);
        reader.setCursor(start + token.length());
        return null;
    }
}
