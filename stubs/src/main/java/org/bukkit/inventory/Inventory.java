// Stand-in of the Paper API: an inventory (slots of ItemStacks) with its holder, type, title and viewers.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final Component title;
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new ArrayList<>();

    /** A chest-like inventory, as Bukkit.createInventory(holder, size, title) makes. */
    public Inventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        this.holder = holder;
        this.type = InventoryType.CHEST;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public Inventory(InventoryHolder holder, InventoryType type, Component title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.items = new ItemStack[type.getDefaultSize()];
    }

    public Inventory(InventoryHolder holder, InventoryType type) {
        this(holder, type, Component.text(type.getDefaultTitle()));
    }

    public int getSize() {
        return items.length;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryType getType() {
        return type;
    }

    /** The title views of this inventory show (not a Bukkit member). */
    public Component title() {
        return title;
    }

    /** Live list: the server adds a player when it opens this inventory and removes him on close. */
    public List<HumanEntity> getViewers() {
        return viewers;
    }

    /** The stored stack (changes to it change the slot), or null when empty. */
    public ItemStack getItem(int index) {
        return items[index];
    }

    /** Stores a copy; null, air or an amount of 0 empties the slot. */
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    /** Slots addItem, firstEmpty and friends work on (all, except for a player's inventory). */
    protected int storageSize() {
        return items.length;
    }

    public ItemStack[] getStorageContents() {
        ItemStack[] out = new ItemStack[storageSize()];
        System.arraycopy(items, 0, out, 0, out.length);
        return out;
    }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (items[i] == null) return i;
        return -1;
    }

    private int firstPartial(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack s = items[i];
            if (s != null && s.getAmount() < s.getMaxStackSize() && s.isSimilar(item)) return i;
        }
        return -1;
    }

    /** Tops up similar stacks, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = toAdd[i];
            if (item == null || item.getType().isAir()) continue;
            int remaining = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            while (remaining > 0) {
                int partial = firstPartial(item);
                if (partial >= 0) {
                    ItemStack s = items[partial];
                    int moved = Math.min(max - s.getAmount(), remaining);
                    s.setAmount(s.getAmount() + moved);
                    remaining -= moved;
                    continue;
                }
                int free = firstEmpty();
                if (free < 0) {
                    ItemStack left = item.clone();
                    left.setAmount(remaining);
                    leftover.put(i, left);
                    break;
                }
                ItemStack s = item.clone();
                s.setAmount(Math.min(max, remaining));
                items[free] = s;
                remaining -= s.getAmount();
            }
        }
        return leftover;
    }

    public boolean contains(Material material) {
        for (ItemStack s : items) if (s != null && s.getType() == material) return true;
        return false;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        int count = 0;
        for (ItemStack s : items) if (s != null && s.isSimilar(item)) count += s.getAmount();
        return count >= amount;
    }

    public boolean isEmpty() {
        for (ItemStack s : items) if (s != null) return false;
        return true;
    }

    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    /** One line per non-empty slot: "slot: MATERIAL xN "name" | lore" (console printing). */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(i).append(": ").append(items[i].describe());
        }
        return sb.toString();
    }
}
