// Stand-in for Mojang's GUI lighting setup: keeps which setup is active.
package com.mojang.blaze3d.platform;

public final class Lighting {
    public static String current = "3d_items";

    private Lighting() {}

    public static void setupForEntityInInventory() {
        current = "entity_in_inventory";
    }

    public static void setupFor3DItems() {
        current = "3d_items";
    }
}
