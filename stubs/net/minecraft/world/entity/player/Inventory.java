// Stand-in for Minecraft's player inventory: 36 main slots (0-8 hotbar) and the offhand (slot 36).
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    /**
     * There are no armor slots here, so the offhand is slot 36 and the container holds 37 slots;
     * Minecraft's inventory puts its four armor slots first, gives the offhand slot 40 and reports
     * 41 slots.
     */
    public static final int SLOT_OFFHAND = 36;
    public final List<ItemStack> items = Arrays.asList(filled(INVENTORY_SIZE));
    public final List<ItemStack> offhand = Arrays.asList(filled(1));
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    private static ItemStack[] filled(int n) {
        ItemStack[] a = new ItemStack[n];
        Arrays.fill(a, ItemStack.EMPTY);
        return a;
    }

    public int getContainerSize() { return INVENTORY_SIZE + 1; }
    public ItemStack getItem(int slot) { return slot == SLOT_OFFHAND ? offhand.get(0) : items.get(slot); }

    public void setItem(int slot, ItemStack stack) {
        if (slot == SLOT_OFFHAND) offhand.set(0, stack); else items.set(slot, stack);
    }

    public ItemStack getSelected() { return items.get(selected); }
    /**
     * This does nothing here, whereas Minecraft's inventory counts each change.
     */
    public void setChanged() {}

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /** Merges into matching stacks (selected slot, offhand, then main), then free slots; true if all of it went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before;
        do {
            before = stack.getCount();
            stack.setCount(addResource(stack));
        } while (!stack.isEmpty() && stack.getCount() < before);
        return stack.isEmpty();
    }

    private int addResource(ItemStack stack) {
        int slot = slotWithRemainingSpace(stack);
        if (slot == -1) slot = getFreeSlot();
        if (slot == -1) return stack.getCount();
        ItemStack current = getItem(slot);
        if (current.isEmpty()) {
            int n = Math.min(stack.getCount(), stack.getMaxStackSize());
            ItemStack placed = stack.copy();
            placed.setCount(n);
            setItem(slot, placed);
            return stack.getCount() - n;
        }
        int n = Math.min(stack.getCount(), current.getMaxStackSize() - current.getCount());
        current.grow(n);
        return stack.getCount() - n;
    }

    private int slotWithRemainingSpace(ItemStack stack) {
        if (hasRoomFor(getSelected(), stack)) return selected;
        if (hasRoomFor(offhand.get(0), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < INVENTORY_SIZE; i++) if (hasRoomFor(items.get(i), stack)) return i;
        return -1;
    }

    private static boolean hasRoomFor(ItemStack current, ItemStack stack) {
        return !current.isEmpty() && ItemStack.isSameItemSameComponents(current, stack) && current.isStackable()
            && current.getCount() < current.getMaxStackSize();
    }
}
