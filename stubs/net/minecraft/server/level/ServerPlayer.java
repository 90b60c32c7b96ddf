// Stand-in for Minecraft's server player: server, connection, game mode and permission level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    /**
     * Minecraft derives this level from the server's operator list. Here it comes from the
     * host.permission system property, or 4 if unset, and can be set directly.
     */
    private int permissionLevel = Integer.getInteger("host.permission", 4);

    public ServerPlayer(MinecraftServer server, String name) {
        super(server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        this.server = server;
    }

    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, server, permissionLevel); }
}
