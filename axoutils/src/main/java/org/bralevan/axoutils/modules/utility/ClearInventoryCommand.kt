/*
 * Clears inventories along three paths chosen by the first argument. With no argument it opens a
 * confirmation menu built from YAML, or clears at once when no ConfigManager was given. -force or
 * -f clears the sender's inventory directly, and any other value is looked up as a player name.
 * Clearing someone else's inventory also needs the others permission.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.menu.Menu
import org.bralevan.axoutils.core.menu.MenuItem
import org.bralevan.axoutils.core.menu.MenuYamlLoader
import org.bralevan.axoutils.core.menu.parseSlots
import org.bralevan.axoutils.core.text.Text
import org.bukkit.Bukkit
import org.bukkit.entity.Player

class ClearInventoryCommand(
    private val configManager: ConfigManager? = null
) : BaseCommand(
    "clearinventory",
    "axoutils.utility.clearinventory",
    aliases = listOf("ci", "clear"),
    description = "Limpia todos los ítems de tu inventario"
) {

    override fun execute(context: CommandContext) {
        val targetArg = context.getArgOrNull(0)

        if (targetArg == null) {
            context.requirePlayer { player ->
                if (configManager != null) {
                    openClearConfirmGui(player, configManager, context)
                } else {
                    player.inventory.clear()
                    context.send("<#86EFAC>Tu inventario ha sido limpiado por completo.</#86EFAC>")
                }
            }
        } else if (targetArg.equals("-force", true) || targetArg.equals("-f", true)) {
            // -force and -f are matched without regard to case, so -F works too, and they always
            // act on the sender.
            context.requirePlayer { player ->
                player.inventory.clear()
                context.send("<#86EFAC>Tu inventario ha sido limpiado por completo.</#86EFAC>")
            }
        } else {
            // A null result means no player was found by that name, which ends in the not-found
            // message.
            val target = Bukkit.getPlayer(targetArg)
            // Naming yourself needs only the base permission; the others permission is checked
            // only when the target is someone else.
            if (target != null && target != context.player && !context.hasPermission("axoutils.utility.clearinventory.others")) {
                // Como en /enderchest, el inventario de otro jugador pide su propio permiso
                context.sendLang("command.no-permission")
            } else if (target != null) {
                target.inventory.clear()
                context.sendTo(target, "<#86EFAC>Tu inventario ha sido limpiado por completo.</#86EFAC>")
                // When the target is the sender, only the message sent to the target appears, so
                // there is no second notice.
                if (target != context.player) {
                    context.send("<#86EFAC>Has limpiado el inventario de <yellow>${target.name}</yellow>.</#86EFAC>")
                }
            } else {
                context.send("<red>Jugador no encontrado.</red>")
            }
        }
    }

    /**
     * Places filler, info, confirm and cancel items from their config sections. A missing section
     * leaves that item out, and slots outside the menu are ignored.
     */
    private fun openClearConfirmGui(player: Player, configManager: ConfigManager, context: CommandContext) {
        val cfg = configManager.get("menus/utility/confirm-clear.yml")

        val title = Text.parse(cfg.getString("title", "<#EF4444><bold>¿Vaciar Inventario?</bold>"))
        // rows: 8 becomes 6, giving 54 slots, and rows: 0 becomes 1, giving 9.
        val rows = cfg.getInt("rows", 3).coerceIn(1, 6)
        val menu = Menu(title, rows * 9)

        // Filler
        cfg.getConfigurationSection("items.filler")?.let { fillerSec ->
            val stack = MenuYamlLoader.createItemStack(fillerSec)
            parseSlots(fillerSec.getList("slots")).forEach { s ->
                if (s in 0 until menu.size) menu.setItem(s, stack)
            }
        }

        // Info button
        cfg.getConfigurationSection("buttons.info")?.let { infoSec ->
            val stack = MenuYamlLoader.createItemStack(infoSec)
            // Defaults 13, 11 and 15 sit in the middle row of a 3-row menu; with one row all three
            // fall outside and are skipped.
            val slots = parseSlots(infoSec.getList("slots")).ifEmpty { listOf(13) }
            slots.forEach { s ->
                if (s in 0 until menu.size) menu.setItem(s, stack)
            }
        }

        // Confirm button
        cfg.getConfigurationSection("buttons.confirm")?.let { confirmSec ->
            val stack = MenuYamlLoader.createItemStack(confirmSec)
            val slots = parseSlots(confirmSec.getList("slots")).ifEmpty { listOf(11) }
            slots.forEach { s ->
                if (s in 0 until menu.size) menu.setItem(s, MenuItem(stack, { p, _ ->
                    p.inventory.clear()
                    p.closeInventory()
                    context.sendTo(p, "<#86EFAC>Tu inventario ha sido limpiado por completo.</#86EFAC>")
                }))
            }
        }

        // Cancel button
        cfg.getConfigurationSection("buttons.cancel")?.let { cancelSec ->
            val stack = MenuYamlLoader.createItemStack(cancelSec)
            val slots = parseSlots(cancelSec.getList("slots")).ifEmpty { listOf(15) }
            slots.forEach { s ->
                if (s in 0 until menu.size) menu.setItem(s, MenuItem(stack, { p, _ ->
                    p.closeInventory()
                }))
            }
        }

        menu.open(player)
    }
}
