// Stand-in of the Paper API: menu types that build views to open (only the anvil is used).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.view.AnvilView;

public interface MenuType {
    Typed<AnvilView, Object> ANVIL = (player, title) ->
            new AnvilView(player, new Inventory(null, InventoryType.ANVIL, title), title);

    interface Typed<V extends InventoryView, B> extends MenuType {
        V create(HumanEntity player, Component title);
    }
}
