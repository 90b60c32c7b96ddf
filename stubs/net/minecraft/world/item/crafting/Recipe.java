// Stand-in for Minecraft's recipe; here a recipe is its JSON definition.
package net.minecraft.world.item.crafting;

public interface Recipe<T> {
    String json();
}
