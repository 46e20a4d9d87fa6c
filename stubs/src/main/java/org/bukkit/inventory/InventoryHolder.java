// Stand-in of the Paper API: whatever owns an inventory (menus implement it).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
