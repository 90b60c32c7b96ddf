// Stand-in for Minecraft's player argument: @s, @p, @a or a player name, resolved against the player list.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private final boolean single;

    private EntityArgument(boolean single) { this.single = single; }

    public static EntityArgument player() { return new EntityArgument(true); }
    public static EntityArgument players() { return new EntityArgument(false); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found.get(0);
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }

    @Override public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if ("spa".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown selector type '@" + kind + "'", reader.getString(), start);
            }
            if (single && kind == 'a') {
                reader.setCursor(start);
                throw new CommandSyntaxException("Only one player is allowed, but the selector allows more than one", reader.getString(), start);
            }
            return new Selector(kind, null);
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid player name", reader.getString(), start);
        }
        return new Selector('n', name);
    }

    /** kind: 's' the source, 'p' the nearest player (the source itself if it is one), 'a' all, 'n' by name. */
    public record Selector(char kind, String name) {
        public List<ServerPlayer> find(CommandSourceStack source) {
            List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
            List<ServerPlayer> found = new ArrayList<>();
            switch (kind) {
                case 's' -> { if (source.getPlayer() != null) found.add(source.getPlayer()); }
                // The first listed player is taken when the source is not a player, not the
                // nearest one by distance.
                case 'p' -> { if (source.getPlayer() != null) found.add(source.getPlayer()); else if (!all.isEmpty()) found.add(all.get(0)); }
                case 'a' -> found.addAll(all);
                default -> { ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(name); if (p != null) found.add(p); }
            }
            return found;
        }
    }
}
