/*
 * Opens an ender chest for the sender: their own, or another online player's when they hold the
 * others permission. Without a ConfigManager, or for one's own chest, the live inventory opens;
 * otherwise openEnderchestGui lays the target's contents into a YAML-configured Menu alongside
 * info and filler items.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.menu.Menu
import org.bralevan.axoutils.core.menu.MenuYamlLoader
import org.bralevan.axoutils.core.menu.parseSlots
import org.bralevan.axoutils.core.text.Text
import org.bukkit.Bukkit

class EnderchestCommand(private val configManager: ConfigManager? = null) : BaseCommand(
    name = "enderchest",
    permission = "axoutils.utility.enderchest",
    aliases = listOf("ec"),
    description = "Abre tu cofre de ender o el de otro jugador"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val targetName = context.getArgOrNull(0)
            // Without the others permission the argument is ignored and the sender's own chest
            // opens.
            val target = if (targetName != null && player.hasPermission("axoutils.utility.enderchest.others")) {
                Bukkit.getPlayer(targetName)
            } else {
                player
            }

            // Null only when a name was given and no online player matches it, since the other
            // branch is the sender.
            if (target == null) {
                context.send("<red>El jugador no está en línea.</red>")
                return@requirePlayer
            }

            // El menú solo muestra copias: el cofre propio se abre de verdad
            if (configManager != null && target != player) {
                openEnderchestGui(player, target, configManager)
            } else {
                player.openInventory(target.enderChest)
            }
        }
    }

    /**
     * Each setting is read from a Spanish key first and an English key second, e.g. panel.filas
     * and then rows.
     */
    private fun openEnderchestGui(viewer: org.bukkit.entity.Player, target: org.bukkit.entity.Player, configManager: ConfigManager) {
        val cfg = configManager.get("menus/inspection/ender-vault-view.yml")

        // Titulo y variables locales
        val titleStr = (cfg.getString("panel.titulo")
            ?: cfg.getString("title", "<#818CF8><bold>Cofre de Ender</bold></#818CF8> » <white>%target%</white>")!!)
            .replace("%target%", target.name)
        val title = Text.parse(titleStr)
        // Rows are clamped to 1..6, so a configured 8 becomes 6 and the menu has 54 slots.
        val rows = cfg.getInt("panel.filas", cfg.getInt("rows", 5)).coerceIn(1, 6)

        // 1. Menú del core
        val menu = Menu(title, rows * 9)
        val placeholders = mapOf("%target%" to target.name)

        // 2. Usamos EL YAML LOADER (para las fichas fijas)
        val infoSec = cfg.getConfigurationSection("fichas.resumen") ?: cfg.getConfigurationSection("items.info")
        if (infoSec != null) {
            val infoItem = MenuYamlLoader.createPanelItemStack(infoSec, placeholders)
            val infoSlotsNode = infoSec.getList("posiciones") ?: infoSec.getList("slots")
            // An empty or missing slot list puts the info item at slot 4; the filler below has no
            // such default and places nothing.
            val infoSlots = parseSlots(infoSlotsNode).ifEmpty { listOf(4) }
            
            infoSlots.forEach { slot ->
                if (slot in 0 until menu.size) {
                    menu.setItem(slot, infoItem)
                }
            }
        }

        val fillSec = cfg.getConfigurationSection("fichas.marco") ?: cfg.getConfigurationSection("items.filler")
        if (fillSec != null) {
            val fillerItem = MenuYamlLoader.createPanelItemStack(fillSec, placeholders)
            val fillerSlotsNode = fillSec.getList("posiciones") ?: fillSec.getList("slots")
            parseSlots(fillerSlotsNode).forEach { slot ->
                if (slot in 0 until menu.size) {
                    menu.setItem(slot, fillerItem)
                }
            }
        }

        // 3. El contenido del Cofre de Ender; si las posiciones no coinciden con su tamaño, se usan los slots desde el 9
        val targetEnderChest = target.enderChest
        val contentSlotsNode = cfg.getList("panel.posiciones.contenido-cofre") ?: cfg.getList("enderchest-slots")
        val parsedContentSlots = parseSlots(contentSlotsNode)
        
        // Configured slots are used only when there is exactly one per chest slot; a 27-slot chest
        // with 26 entries falls back to slots 9 through 35.
        val contentSlots = if (parsedContentSlots.size == targetEnderChest.size) {
            parsedContentSlots
        } else {
            (9 until 9 + targetEnderChest.size).toList()
        }

        for (i in 0 until targetEnderChest.size) {
            val item = targetEnderChest.getItem(i)
            val destSlot = contentSlots[i]
            // Empty chest slots call nothing; with the default 5 rows (45 slots) every fallback
            // slot fits, while 3 rows drops items whose slot is 27 or higher.
            if (item != null && destSlot in 0 until menu.size) {
                menu.setItem(destSlot, item)
            }
        }

        // 4. Abrimos el menú
        menu.open(viewer)
    }
}
