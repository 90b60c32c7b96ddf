// Stand-in for Minecraft's toast pop-ups: there are none to clear.
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {
    public void clear() {}
}
