// Stand-in for Minecraft's client: the singleton holding player, screen, font, window, sounds and a task queue.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static Minecraft instance;

    public Player player;
    public Level level;
    public Screen screen;
    public final Font font = new Font();
    public final File gameDirectory = new File(System.getProperty("host.gameDir", "run"));
    // 854x480 pixels at GUI scale 2: screens are 427x240.
    private final Window window = new Window(854, 480, 2);
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final ToastComponent toasts = new ToastComponent();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final GuiGraphics graphics = new GuiGraphics(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    public boolean running = true;

    // The newest client is the instance, so each host run or test starts from a fresh one.
    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        // Unlike Minecraft, where getInstance gives null until a client has been built, this stub
        // builds one on the first call.
        if (instance == null) new Minecraft();
        return instance;
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) {
            System.out.println("[screen] close " + old.getClass().getSimpleName());
            old.removed();
        }
        screen = next;
        // A null screen stays null here, while Minecraft opens the title screen in its place when
        // no world is loaded.
        if (next != null) {
            System.out.println("[screen] open " + next.getClass().getSimpleName());
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    // Runs queued tasks, including those queued meanwhile, until the queue is empty.
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    // One frame of the open screen; the returned graphics holds the strings it drew.
    public GuiGraphics renderFrame(int mouseX, int mouseY, float partialTick) {
        graphics.newFrame();
        if (screen != null) screen.render(graphics, mouseX, mouseY, partialTick);
        return graphics;
    }

    public MinecraftServer getSingleplayerServer() {
        return MinecraftServer.current();
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public boolean isWindowActive() {
        // Always true here; Minecraft reports whether the game window has focus.
        return true;
    }

    public void stop() {
        running = false;
    }
}
