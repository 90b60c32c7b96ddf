// Stand-in for Minecraft's server level (the overworld): ticks its clock.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel(MinecraftServer server) {
        super(false);
    }

    public void tick() { gameTime++; dayTime++; }
}
