// Stand-in of the Paper API: org.bukkit.entity.HumanEntity (inventories, open views, game mode).
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory;
    private final Inventory enderChest;
    private final InventoryView craftingView;
    private InventoryView openView;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;

    public HumanEntity(Server server, String name, UUID uniqueId, EntityType type, Location location) {
        super(server, uniqueId, type, location);
        this.name = name;
        this.inventory = new PlayerInventory(this);
        this.enderChest = new Inventory(this, InventoryType.ENDER_CHEST);
        this.craftingView = new InventoryView(this, new Inventory(this, InventoryType.CRAFTING), Component.text("Crafting"));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    /** Never null: an empty cursor is an AIR stack. */
    public ItemStack getItemOnCursor() {
        return cursor != null ? cursor : new ItemStack(Material.AIR);
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item.clone();
    }

    /** The open view; the player's own crafting view when nothing else is open. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : craftingView;
    }

    /** Opens a chest-like view of the inventory (titled as the inventory). */
    public InventoryView openInventory(Inventory inventory) {
        Component title = inventory.title() != null ? inventory.title() : Component.text(inventory.getType().getDefaultTitle());
        return openInventory(new InventoryView(this, inventory, title));
    }

    /**
     * Closes the current view first (InventoryCloseEvent), then fires InventoryOpenEvent; unless it is
     * cancelled, the view is open and printed.
     */
    public InventoryView openInventory(InventoryView view) {
        closeInventory();
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return getOpenInventory();
        openView = view;
        view.getTopInventory().getViewers().add(this);
        opened(view);
        return view;
    }

    /** Called once a view is open (players print it). */
    protected void opened(InventoryView view) {
    }

    /** Fires InventoryCloseEvent for the open view; what is on the cursor goes back to the inventory. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        view.getTopInventory().getViewers().remove(this);
        if (openView == view) openView = null;
        if (cursor != null) {
            ItemStack held = cursor;
            cursor = null;
            for (ItemStack left : inventory.addItem(held).values()) getWorld().dropItemNaturally(getLocation(), left);
        }
    }

    private InventoryView openBlock(InventoryType type) {
        return openInventory(new InventoryView(this, new Inventory(null, type), Component.text(type.getDefaultTitle())));
    }

    /**
     * Location and force are ignored, so each open method here always opens a fresh empty view; in
     * Bukkit, with force false and no matching block at the location, nothing opens and null is
     * returned.
     */
    public InventoryView openWorkbench(Location location, boolean force) {
        return openBlock(InventoryType.WORKBENCH);
    }

    public InventoryView openAnvil(Location location, boolean force) {
        return openBlock(InventoryType.ANVIL);
    }

    public InventoryView openCartographyTable(Location location, boolean force) {
        return openBlock(InventoryType.CARTOGRAPHY);
    }

    public InventoryView openGrindstone(Location location, boolean force) {
        return openBlock(InventoryType.GRINDSTONE);
    }

    public InventoryView openLoom(Location location, boolean force) {
        return openBlock(InventoryType.LOOM);
    }

    public InventoryView openSmithingTable(Location location, boolean force) {
        return openBlock(InventoryType.SMITHING);
    }

    public InventoryView openStonecutter(Location location, boolean force) {
        return openBlock(InventoryType.STONECUTTER);
    }
}
