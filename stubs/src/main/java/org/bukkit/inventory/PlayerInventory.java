// Stand-in of the Paper API: a player's inventory, 41 slots (0-35 storage with 0-8 the hotbar,
// 36-39 boots, leggings, chestplate, helmet, 40 off-hand) and the held hotbar slot.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    public static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    private final HumanEntity owner;
    private int heldItemSlot;

    public PlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER);
        this.owner = owner;
    }

    public HumanEntity getOwner() {
        return owner;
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

    public ItemStack[] getExtraContents() {
        return new ItemStack[]{getItem(OFF_HAND)};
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

    public void setChestplate(ItemStack item) {
        setItem(CHESTPLATE, item);
    }

    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    public void setLeggings(ItemStack item) {
        setItem(LEGGINGS, item);
    }

    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    public void setBoots(ItemStack item) {
        setItem(BOOTS, item);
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

    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack s = getItem(index(slot));
        return s != null ? s : new ItemStack(Material.AIR);
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(index(slot), item);
    }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldItemSlot;
            case OFF_HAND -> OFF_HAND;
            case FEET -> BOOTS;
            case LEGS -> LEGGINGS;
            case CHEST -> CHESTPLATE;
            case HEAD, BODY -> HELMET;
        };
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldItemSlot = slot;
    }
}
