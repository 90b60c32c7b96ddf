// Stand-in for Minecraft's integrated server: overworld, players, recipes, commands and a task queue.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;

public class MinecraftServer {
    private static MinecraftServer current;
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList(this);
    private final RecipeManager recipeManager = RecipeManager.fromClasspath();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;

    public MinecraftServer() { current = this; }

    public static MinecraftServer current() { return current; }

    public ServerLevel overworld() { return overworld; }
    public PlayerList getPlayerList() { return playerList; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public Commands getCommands() { return commands; }
    public int getTickCount() { return tickCount; }

    /** Advances the tick counter and the overworld clock; the host fires the tick events around it. */
    public void tick() {
        tickCount++;
        overworld.tick();
    }

    public void execute(Runnable task) { tasks.add(task); }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
