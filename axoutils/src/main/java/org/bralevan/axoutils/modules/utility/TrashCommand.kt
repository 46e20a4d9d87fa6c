/*
 * Builds a disposal inventory for the calling player from the trash menu config and opens it. Each
 * entry under "items" is drawn in its slots and recorded as an action slot. Trash slots come from
 * "trash-slots" and never include an action slot. Both slot sets go into a TrashHolder that is
 * bound to the new inventory, so TrashListener can later tell which slots take items and which run
 * actions.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.menu.MenuYamlLoader
import org.bralevan.axoutils.core.menu.parseSlots
import org.bralevan.axoutils.core.text.Text
import org.bukkit.Bukkit
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.permissions.PermissionDefault

class TrashCommand(private val configManager: ConfigManager) : BaseCommand(
    "trash",
    "axoutils.utility.trash",
    listOf("basura", "disposal"),
    description = "Abre un inventario para desechar ítems",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            // Menú de menus/trash/trash.yml; TrashListener deja usar los huecos de basura, ejecuta
            // las acciones de los ítems y vacía la basura al cerrar.
            val cfg = configManager.get("menus/trash/trash.yml")
            val placeholders = mapOf("%player%" to player.name)
            // Every slot below is filtered against 0 until size, so slots in the config beyond the
            // menu's size are dropped rather than failing in setItem.
            val size = MenuYamlLoader.menuSize(cfg, 4)
            val actionSlots = mutableMapOf<Int, ConfigurationSection>()
            // With no "items" section this loop does nothing and every slot can hold trash. If two
            // items name the same slot, the later key overwrites the earlier one in actionSlots.
            cfg.getConfigurationSection("items")?.getKeys(false)?.forEach { key ->
                val item = cfg.getConfigurationSection("items.$key") ?: return@forEach
                // Because action slots are removed from the trash set next, a slot is never both.
                // Example: with size 27, one item at slot 26 and no "trash-slots", the trash slots
                // are 0 to 25.
                MenuYamlLoader.itemSlots(item).filter { it in 0 until size }.forEach { actionSlots[it] = item }
            }
            // Sin "trash-slots", todos los huecos sin ítem son de basura.
            val trashSlots = parseSlots(cfg.getList("trash-slots")).ifEmpty { (0 until size).toList() }
                .filter { it in 0 until size && it !in actionSlots }.toSet()

            // The holder has to exist before the inventory, which is created with it. bind then
            // gives the holder its inventory, so the two refer to each other.
            val holder = TrashHolder(trashSlots, actionSlots)
            val inventory = Bukkit.createInventory(holder, size,
                Text.parse(MenuYamlLoader.menuTitle(cfg, "<red>Basurero (Los ítems se eliminarán)", placeholders)))
            holder.bind(inventory)
            // Item stacks get the same %player% placeholders as the title. They are set after bind
            // and before the inventory opens, so the player never sees an empty action slot.
            actionSlots.forEach { (slot, item) -> inventory.setItem(slot, MenuYamlLoader.createItemStack(item, placeholders)) }
            player.openInventory(inventory)
        }
    }
}
