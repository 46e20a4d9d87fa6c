/*
 * Implements /invsee, which lets a player inspect another online player's inventory. Without a
 * ConfigManager it opens the target's own inventory directly. With one, it reads
 * menus/inspection/inventory-view.yml and builds a Menu that places the target's equipment, main
 * storage and hotbar into configured slots, surrounded by decorative and status items. Each config
 * key is tried first under a Spanish-named path (panel.*, elementos.*), then under an older
 * English path, then a hard-coded default. The Menu is filled in layers (decorations, then
 * equipment, storage and hotbar) and is opened for the staff player only after that.
 */
package org.bralevan.axoutils.modules.utility

import net.kyori.adventure.text.Component
import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.menu.Menu
import org.bralevan.axoutils.core.menu.MenuYamlLoader
import org.bralevan.axoutils.core.menu.parseSlots
import org.bralevan.axoutils.core.text.Text
import org.bukkit.Bukkit
import org.bukkit.attribute.Attribute
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

class InvseeCommand(
    private val configManager: ConfigManager? = null
) : BaseCommand(
    name = "invsee",
    permission = "axoutils.utility.invsee",
    description = "Inspecciona el inventario de otro jugador"
) {
    /**
     * The command stops with a usage message when no name is given, and with an offline message
     * when Bukkit.getPlayer finds nobody. The sender must be a player because the result is opened
     * for them.
     */
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val targetName = context.getArgOrNull(0)
            if (targetName == null) {
                context.send("<red>Uso: /invsee <jugador></red>")
                return@requirePlayer
            }

            val target = Bukkit.getPlayer(targetName)
            if (target == null || !target.isOnline) {
                context.send("<red>El jugador no está en línea.</red>")
                return@requirePlayer
            }

            val manager = configManager
            if (manager != null) {
                openInvseeGui(player, target, manager)
            } else {
                player.openInventory(target.inventory)
            }
        }
    }

    private fun openInvseeGui(staff: Player, target: Player, configManager: ConfigManager) {
        val cfg = configManager.get("menus/inspection/inventory-view.yml")
        
        // The title comes from panel.titulo, else from title, else from the built-in gradient.
        // Both placeholder spellings are replaced with the target's name before Text.parse runs.
        val titleText = (cfg.getString("panel.titulo") ?: cfg.getString("title", "<gradient:#A855F7:#38BDF8><bold>Inspección:</bold></gradient> <white>%target%</white>")!!)
            .replace("%jugador-auditado%", target.name)
            .replace("%target%", target.name)
        val title: Component = Text.parse(titleText)

        // Rows are clamped to 1..6, so a configured 8 gives 6 rows (54 slots) and 0 gives 1 row (9
        // slots). Every later slot check compares against this size.
        val rows = cfg.getInt("panel.filas", cfg.getInt("rows", 6)).coerceIn(1, 6)
        val size = rows * 9

        val menu = Menu(title, size)

        // These values are read once and substituted into every decorative item. Numbers use one
        // decimal and the default locale, so health 19.5 may print as 19,5. Max health falls back
        // to 20.0 when the attribute is missing.
        val placeholders = mapOf(
            "%jugador-auditado%" to target.name,
            "%target%" to target.name,
            "%target-name%" to target.name,
            "%target-displayname%" to target.name,
            "%target-online%" to "En Línea",
            "%target-gamemode%" to target.gameMode.name,
            "%target-health%" to "%.1f".format(target.health),
            "%target-max-health%" to "%.1f".format(target.getAttribute(Attribute.MAX_HEALTH)?.value ?: 20.0),
            "%target-food%" to target.foodLevel.toString(),
            "%target-saturation%" to "%.1f".format(target.saturation),
            "%target-level%" to target.level.toString(),
            "%target-ping%" to target.ping.toString(),
            "%target-world%" to target.world.name,
            "%target-x%" to target.location.blockX.toString(),
            "%target-y%" to target.location.blockY.toString(),
            "%target-z%" to target.location.blockZ.toString(),
            "%target-allow-flight%" to target.allowFlight.toString(),
            "%target-god%" to "No"
        )

        val separatorSection: ConfigurationSection? = cfg.getConfigurationSection("elementos.divisor")
            ?: cfg.getConfigurationSection("items.separator")
        if (separatorSection != null) {
            val item = MenuYamlLoader.createPanelItemStack(separatorSection, placeholders)
            val slots = separatorSection.getList("posiciones") ?: separatorSection.getList("slots")
            parseSlots(slots).forEach { slot ->
                if (slot in 0 until menu.size) {
                    menu.setItem(slot, item)
                }
            }
        }

        val fillerSection: ConfigurationSection? = cfg.getConfigurationSection("elementos.marco")
            ?: cfg.getConfigurationSection("items.filler")
        if (fillerSection != null) {
            val item = MenuYamlLoader.createPanelItemStack(fillerSection, placeholders)
            val slots = fillerSection.getList("posiciones") ?: fillerSection.getList("slots")
            parseSlots(slots).forEach { slot ->
                if (slot in 0 until menu.size) {
                    menu.setItem(slot, item)
                }
            }
        }

        val hudSection: ConfigurationSection? = cfg.getConfigurationSection("elementos.telemetria")
            ?: cfg.getConfigurationSection("items.player-hud")
        if (hudSection != null) {
            val item = MenuYamlLoader.createPanelItemStack(hudSection, placeholders)
            val slotsRaw = cfg.getList("panel.posiciones.telemetria")
                ?: hudSection.getList("slots")
            // When no list parses, a single slot is read from panel.posiciones.telemetria as an
            // int, else the first entry of the section's slots, else 4. For example, telemetria:
            // 13 gives [13].
            val hudSlots = parseSlots(slotsRaw).ifEmpty {
                listOf(cfg.getInt("panel.posiciones.telemetria", parseSlots(hudSection.getList("slots")).firstOrNull() ?: 4))
            }
            hudSlots.forEach { slot ->
                if (slot in 0 until menu.size) menu.setItem(slot, item)
            }
        }

        // Legacy armor-slots follow Bukkit's armor order of boots, leggings, chestplate, helmet,
        // so [10, 11, 12, 13] puts boots at 10 and the helmet at 13. Without that list, the
        // defaults run from helmet 1 to boots 4.
        val legacyArmorSlots = parseSlots(cfg.getList("armor-slots"))
        val helmetSlot = displayPosition(cfg, menu, "casco", legacyArmorSlots.getOrNull(3) ?: 1)
        val chestplateSlot = displayPosition(cfg, menu, "pechera", legacyArmorSlots.getOrNull(2) ?: 2)
        val leggingsSlot = displayPosition(cfg, menu, "pantalones", legacyArmorSlots.getOrNull(1) ?: 3)
        val bootsSlot = displayPosition(cfg, menu, "botas", legacyArmorSlots.getOrNull(0) ?: 4)
        // The offhand falls back to 7 whenever the configured or legacy value lies outside the
        // menu.
        val offhandSlot = cfg.getInt("panel.posiciones.mano-secundaria", parseSlots(cfg.getList("offhand-slots")).firstOrNull() ?: 7).takeIf { it in 0 until menu.size } ?: 7

        renderEquipment(menu, cfg, placeholders, helmetSlot, target.inventory.helmet, "casco", "items.empty-helmet")
        renderEquipment(menu, cfg, placeholders, chestplateSlot, target.inventory.chestplate, "pechera", "items.empty-chestplate")
        renderEquipment(menu, cfg, placeholders, leggingsSlot, target.inventory.leggings, "pantalones", "items.empty-leggings")
        renderEquipment(menu, cfg, placeholders, bootsSlot, target.inventory.boots, "botas", "items.empty-boots")
        renderEquipment(menu, cfg, placeholders, offhandSlot, target.inventory.itemInOffHand, "mano-secundaria", "items.empty-offhand")

        // The list must hold exactly 27 slots, one per main-storage index 9..35, or the default
        // 18..44 is used. Index 9 maps to storageSlots[0], so with the defaults index 9 lands in
        // slot 18.
        val storageSlotsRaw = cfg.getList("panel.posiciones.contenido") ?: cfg.getList("inventory-slots")
        val storageSlots = parseSlots(storageSlotsRaw).takeIf { it.size == 27 } ?: (18..44).toList()
        for (i in 9 until 36) {
            val storageSlot = storageSlots[i - 9]
            val item = target.inventory.getItem(i)
            // A null target slot leaves any decoration already placed there, and out-of-range menu
            // slots are skipped.
            if (storageSlot in 0 until menu.size && item != null) {
                menu.setItem(storageSlot, item)
            }
        }

        val hotbarSlotsRaw = cfg.getList("panel.posiciones.barra-rapida") ?: cfg.getList("hotbar-slots")
        // Hotbar indexes 0..8 map one-to-one onto exactly nine slots, by default 45..53. With
        // fewer than six rows those defaults fall outside the menu, and the hotbar items are not
        // placed.
        val hotbarSlots = parseSlots(hotbarSlotsRaw).takeIf { it.size == 9 } ?: (45..53).toList()
        for (i in 0 until 9) {
            val hotbarSlot = hotbarSlots[i]
            val item = target.inventory.getItem(i)
            if (hotbarSlot in 0 until menu.size && item != null) {
                menu.setItem(hotbarSlot, item)
            }
        }

        menu.open(staff)
    }

    /**
     * This reads panel.posiciones.<key>, defaulting to the legacy position, and returns the legacy
     * position when the read value lies outside the menu. For example, casco: 60 in a 54-slot menu
     * gives 1. The legacy value itself is range-checked only in renderEquipment.
     */
    private fun displayPosition(cfg: FileConfiguration, menu: Menu, key: String, legacyPosition: Int): Int {
        return cfg.getInt("panel.posiciones.$key", legacyPosition).takeIf { it in 0 until menu.size } ?: legacyPosition
    }

    /**
     * A non-air item is placed as is. A null or air item is replaced by the empty placeholder from
     * elementos.huecos.<emptyKey> or the legacy path; if neither section exists, the slot keeps
     * whatever was drawn before.
     */
    private fun renderEquipment(
        menu: Menu,
        cfg: FileConfiguration,
        placeholders: Map<String, String>,
        slot: Int,
        item: ItemStack?,
        emptyKey: String,
        legacyEmptyPath: String
    ) {
        if (slot !in 0 until menu.size) return
        if (item == null || item.type.isAir) {
            val empty = cfg.getConfigurationSection("elementos.huecos.$emptyKey")
                ?: cfg.getConfigurationSection(legacyEmptyPath)
            if (empty != null) {
                menu.setItem(slot, MenuYamlLoader.createPanelItemStack(empty, placeholders))
            }
        } else {
            menu.setItem(slot, item)
        }
    }
}
