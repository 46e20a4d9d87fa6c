// Stand-in of the Paper API: what a player has open, a top inventory over his own (bottom) one.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    public static final int OUTSIDE = -999;
    private final HumanEntity player;
    private final Inventory top;
    private final Component title;

    public InventoryView(HumanEntity player, Inventory top, Component title) {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Component title() {
        return title;
    }

    public int countSlots() {
        return top.getSize() + 36;
    }

    /** The inventory a raw slot belongs to (null outside). */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** Raw view slot to the slot of its own inventory: below the top come storage 9-35, then the hotbar 0-8. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int slot = rawSlot - top.getSize();
        return slot < 27 ? slot + 9 : slot - 27;
    }

    public InventoryType.SlotType getSlotType(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return InventoryType.SlotType.OUTSIDE;
        if (rawSlot < top.getSize()) {
            return top.getType() == InventoryType.ANVIL && rawSlot == 2 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CONTAINER;
        }
        return convertSlot(rawSlot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }
}
