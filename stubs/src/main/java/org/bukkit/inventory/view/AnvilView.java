// Stand-in of the Paper API: an open anvil; the console types the rename text into it.
package org.bukkit.inventory.view;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AnvilView extends InventoryView {
    private String renameText;

    public AnvilView(HumanEntity player, Inventory top, Component title) {
        super(player, top, title);
    }

    public String getRenameText() {
        return renameText;
    }

    /** Typing in the anvil: the result slot (2) becomes the first item renamed to the text. */
    public void setRenameText(String text) {
        renameText = text;
        ItemStack input = getTopInventory().getItem(0);
        if (input == null) {
            getTopInventory().setItem(2, null);
            return;
        }
        ItemStack result = input.clone();
        ItemMeta meta = result.getItemMeta();
        if (meta != null) {
            meta.displayName(text == null || text.isEmpty() ? null : Component.text(text));
            result.setItemMeta(meta);
        }
        getTopInventory().setItem(2, result);
    }
}
