// Stand-in for Minecraft's player: profile, inventory, creative flag, chat and dropped items.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    /** Every chat message shown to this player, in order (read by tests). */
    public final List<Component> chatLog = new ArrayList<>();
    /** Every stack dropped at this player, in order. */
    public final List<ItemStack> droppedItems = new ArrayList<>();
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private boolean creative;

    public Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public UUID getUUID() { return gameProfile.getId(); }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public Inventory getInventory() { return inventory; }
    /**
     * The flag is never set in this stub, so players here are never creative; in Minecraft each
     * player subclass decides.
     */
    public boolean isCreative() { return creative; }

    @Override public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    /**
     * The overlay flag is ignored, and the message goes to the chat log and standard output.
     */
    public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message); }

    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
        chatLog.add(message);
    }

    /**
     * The stack is only recorded, with no item entity spawned, and the thrower flag is ignored.
     */
    public void drop(ItemStack stack, boolean includeThrowerName) {
        if (!stack.isEmpty()) droppedItems.add(stack);
    }

    public void closeContainer() {}
}
