// Stand-in for Minecraft's GUI drawing context: draws nothing, records every string drawn in this frame.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * Draws nothing: fill, blit, outlines and items have empty bodies, and strings are only recorded
 * at their pose-transformed position.
 */
public class GuiGraphics {
    // x, y are GUI (screen) coordinates: the drawing position carried through the pose stack.
    public record DrawnString(String text, int x, int y, int color) {}

    public final List<DrawnString> strings = new ArrayList<>();
    public final Deque<int[]> scissors = new ArrayDeque<>();
    private final Minecraft minecraft;
    private PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    // Starts a new frame: forgets the strings, transforms and scissors of the last one.
    public void newFrame() {
        strings.clear();
        scissors.clear();
        pose = new PoseStack();
    }

    public PoseStack pose() {
        return pose;
    }

    /**
     * Does nothing here; there are no batched draws to submit.
     */
    public void flush() {}

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector3f at = pose.last().pose().transformPosition(new Vector3f(x, y, 0f));
        strings.add(new DrawnString(text, Math.round(at.x), Math.round(at.y), color));
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.plain(text), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        drawString(font, s, x - font.width(s) / 2, y, color, true);
    }

    public void drawWordWrap(Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void renderOutline(int x, int y, int width, int height, int color) {}

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {}

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int sourceWidth, int sourceHeight, int textureWidth, int textureHeight) {}

    public void renderItem(ItemStack stack, int x, int y) {}

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void enableScissor(int x1, int y1, int x2, int y2) {
        // Pushes the rectangle as given, while Minecraft intersects it with the enclosing scissor
        // and clips drawing to it.
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("disableScissor without enableScissor");
        scissors.pop();
    }
}
