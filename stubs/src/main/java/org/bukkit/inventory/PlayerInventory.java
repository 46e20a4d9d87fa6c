// Stand-in of the Paper API: a player's inventory, 41 slots (0-35 storage with 0-8 the hotbar,
// 36-39 boots, leggings, chestplate, helmet, 40 off-hand) and the held hotbar slot.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    public static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    /**
     * Stays 0, the first hotbar slot, because this stub lacks Paper's setHeldItemSlot, so the main
     * hand is always slot 0.
     */
    private int heldItemSlot;

    public PlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER);
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    public ItemStack[] getArmorContents() {
        return new ItemStack[]{getItem(BOOTS), getItem(LEGGINGS), getItem(CHESTPLATE), getItem(HELMET)};
    }

    public void setArmorContents(ItemStack[] items) {
        if (items.length > 4) throw new IllegalArgumentException("Invalid inventory size; expected 4 or less");
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, i < items.length ? items[i] : null);
    }

    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    public void setHelmet(ItemStack item) {
        setItem(HELMET, item);
    }

    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    /** Never null: an empty hand is an AIR stack. */
    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(heldItemSlot);
        return s != null ? s : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getItemInOffHand() {
        ItemStack s = getItem(OFF_HAND);
        return s != null ? s : new ItemStack(Material.AIR);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }
}
