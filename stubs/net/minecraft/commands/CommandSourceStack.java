// Stand-in for Minecraft's command source: who runs a command, with what permission, and where replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only player, server and permission level, with no position, entity or silenced output.
 */
public class CommandSourceStack {
    private final ServerPlayer player;
    private final MinecraftServer server;
    private final int permissionLevel;

    /** player may be null for the server console. */
    public CommandSourceStack(ServerPlayer player, MinecraftServer server, int permissionLevel) {
        this.player = player;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public CommandSourceStack withPermission(int level) { return new CommandSourceStack(player, server, level); }
    public ServerPlayer getPlayer() { return player; }
    public MinecraftServer getServer() { return server; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /**
     * Ignores broadcastToAdmins, so no operator is told of the command, unlike Minecraft.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { deliver(message.get()); }
    public void sendFailure(Component message) { deliver(Component.empty().append(message).withStyle(ChatFormatting.RED)); }

    private void deliver(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else System.out.println("[server] " + message.getString());
    }
}
