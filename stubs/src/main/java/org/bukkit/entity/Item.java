// Stand-in of the Paper API: org.bukkit.entity.Item (a dropped stack lying in a world).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack itemStack;
    private int pickupDelay = 10;

    public Item(Location location, ItemStack itemStack) {
        super(EntityType.ITEM, location);
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() { return itemStack; }
    public void setItemStack(ItemStack stack) { itemStack = stack; }
    public int getPickupDelay() { return pickupDelay; }
    public void setPickupDelay(int delay) { pickupDelay = delay; }
}
