/*
 * Runs three ways to sell items for money: a deposit menu, the item in the main hand, and the
 * whole storage inventory. openSellGui builds a chest from the sell-menu config and gives it a
 * SellHolder that records its deposit, sale and liquidation slots. The click and close listeners
 * read that holder back to decide what to cancel, sell or hand back. Prices come from
 * itemWorthService, while payment and money formatting go through economyService. Each config key
 * is read under its Spanish name first, with the English name as fallback.
 */
package org.bralevan.axoutils.modules.economy.sell

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.config.LanguageManager
import org.bralevan.axoutils.core.menu.MenuYamlLoader
import org.bralevan.axoutils.core.menu.parseSlots
import org.bralevan.axoutils.core.text.Text
import org.bralevan.axoutils.core.text.sendMsg
import org.bralevan.axoutils.modules.economy.EconomyService
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent

/**
 * Servicio de ventas: menú de depósito, venta del objeto en mano y venta de todo el inventario.
 */
class SellService(
    private val configManager: ConfigManager,
    private val itemWorthService: ItemWorthService,
    private val economyService: EconomyService
) : Listener {

    /**
     * Falls back to a built-in MiniMessage prefix when LanguageManager has no instance, so
     * messages still render.
     */
    fun getPrefix(): String = LanguageManager.instance?.prefix
        ?: "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>AxoUtils</bold></gradient> <dark_gray>»</dark_gray> "

    fun getConfig(): FileConfiguration = configManager.get("menus/economy/sell-menu.yml")

    fun openSellGui(player: Player) {
        val cfg = getConfig()
        val titleStr = cfg.getString("ventana.encabezado")
            ?: cfg.getString("title", "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Mercado de Venta</bold></gradient>")!!
        val title = Text.parse(titleStr)

        // Clamped to 2..6 rows, so 8 becomes 6: 54 slots with controlStart 45. The last row is
        // always the control row.
        val rows = cfg.getInt("ventana.alto", cfg.getInt("rows", 5)).coerceIn(2, 6)
        val inventorySize = rows * 9
        val controlStart = inventorySize - 9

        // With no configured slots, every slot above the control row is a deposit slot, e.g. 0..35
        // for 5 rows.
        val depositSlots = parseSlots(cfg.getList("ventana.celdas-entrega") ?: cfg.getList("sell-slots"))
            .ifEmpty { (0 until controlStart).toList() }

        // Drops configured deposit slots that fall in the control row or beyond, so deposit and
        // buttons never share a slot.
        val depositFiltered = depositSlots.filter { it in 0 until controlStart }

        val helpSection = cfg.getConfigurationSection("controles.ayuda") ?: cfg.getConfigurationSection("buttons.info")
        val saleSection = cfg.getConfigurationSection("controles.vender-deposito") ?: cfg.getConfigurationSection("buttons.confirm")
        val liquidationSection = cfg.getConfigurationSection("controles.liquidar-mochila") ?: cfg.getConfigurationSection("buttons.confirm-all")

        // The defaults 40 and 44 lie in the control row only for 5 rows (36..44). With 6 rows
        // (45..53) buttonSlots filters them out, and the button has no slot unless one is
        // configured.
        val saleSlots = buttonSlots(saleSection, controlStart, inventorySize, 40)
        val liquidationSlots = buttonSlots(liquidationSection, controlStart, inventorySize, 44)

        val holder = SellHolder(
            depositSlots = depositFiltered,
            saleSlots = saleSlots,
            liquidationSlots = liquidationSlots,
            controlStart = controlStart
        )

        val inv = Bukkit.createInventory(holder, inventorySize, title)
        holder.bind(inv)

        // Calculate dynamic worth placeholders
        val trayWorth = itemWorthService.getWorth(depositFiltered.map { inv.getItem(it) })
        val inventoryWorth = itemWorthService.getWorth(player.inventory.storageContents.toList())

        // These values are substituted only into the help, sale and liquidation items, not into
        // the filler.
        val placeholders = mapOf(
            "%axoutils-deposito-valor%" to economyService.format(trayWorth),
            "%axoutils-mochila-valor%" to economyService.format(inventoryWorth)
        )

        // Draw filler
        val fillerSection = cfg.getConfigurationSection("decoracion.marco") ?: cfg.getConfigurationSection("items.filler")
        // The filler is drawn first, so buttons placed later overwrite it on shared slots. Its
        // slots are checked only against the whole inventory, so it may also cover deposit slots.
        fillerSection?.let { sec ->
            val built = MenuYamlLoader.createPanelItemStack(sec)
            val slots = parseSlots(sec.getList("posiciones") ?: sec.getList("slots"))
            slots.forEach { i -> if (i in 0 until inv.size) inv.setItem(i, built) }
        }

        // Help Info
        helpSection?.let { sec ->
            val help = MenuYamlLoader.createPanelItemStack(sec, placeholders)
            // The help item defaults to 38 and gets the same control-row filtering as the other
            // buttons.
            val slots = buttonSlots(sec, controlStart, inv.size, 38)
            slots.forEach { slot -> if (slot in 0 until inv.size) inv.setItem(slot, help) }
        }

        // Sale buttons
        saleSection?.let { sec ->
            val saleBtn = MenuYamlLoader.createPanelItemStack(sec, placeholders)
            saleSlots.forEach { slot -> inv.setItem(slot, saleBtn) }
        }

        liquidationSection?.let { sec ->
            val liquidateBtn = MenuYamlLoader.createPanelItemStack(sec, placeholders)
            liquidationSlots.forEach { slot -> inv.setItem(slot, liquidateBtn) }
        }

        // From here on, clicks and closing are handled by the listeners below, which recognise
        // this menu by its SellHolder.
        player.openInventory(inv)
    }

    @EventHandler
    fun onInventoryClick(event: InventoryClickEvent) {
        // Clicks in any inventory not owned by a SellHolder are ignored.
        val holder = event.inventory.holder as? SellHolder ?: return
        val player = event.whoClicked as? Player ?: return
        // Raw slots 0..invSize-1 are the menu itself; higher numbers are the player's own
        // inventory in the same view.
        val rawSlot = event.rawSlot
        val invSize = event.inventory.size

        // Every click in the control row is cancelled, so nothing can be taken from or placed on
        // the buttons.
        if (rawSlot >= holder.controlStart && rawSlot < invSize) {
            event.isCancelled = true
            if (holder.saleSlots.contains(rawSlot)) {
                // Sell button deposit contents
                // Solo los objetos con precio se venden; los demás se quedan en el depósito.
                val soldSlots = holder.depositSlots.filter { itemWorthService.getWorth(event.inventory.getItem(it)) > 0.0 }
                val itemsToSell = soldSlots.mapNotNull { event.inventory.getItem(it) }
                val total = itemWorthService.getWorth(itemsToSell)
                // Returning here leaves the deposit untouched; its items come back when the menu
                // closes.
                if (total <= 0.0) {
                    player.sendMsg("<prefix><#F87171>No se encontraron objetos con precio de venta en el depósito.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
                    return
                }
                // Clear the sold slots and pay out
                for (s in soldSlots) {
                    // Sold slots are emptied before paying, so the close handler cannot hand them
                    // back as well.
                    event.inventory.setItem(s, null)
                }
                economyService.deposit(player.uniqueId, total)
                val formatted = economyService.format(total)
                // itemsToSell.size counts stacks, not items: two stacks of 64 report 2.
                player.sendMsg("<prefix><#86EFAC>Venta completada: <white>${itemsToSell.size}</white> objetos vendidos por un total de <yellow>$formatted</yellow>.</#86EFAC>", Placeholder.parsed("prefix", getPrefix()))
                player.playSound(player.location, "entity.player.levelup", 1f, 1.2f)
                // Closing hands the unpriced items left in the deposit back.
                player.closeInventory()
            } else if (holder.liquidationSlots.contains(rawSlot)) {
                // Liquidate inventory
                sellAll(player)
                // Closing fires onInventoryClose, which returns anything still in the deposit.
                player.closeInventory()
            }
        } else if (rawSlot in 0 until holder.controlStart) {
            // Top inventory slots outside the deposit are locked
            if (!holder.depositSlots.contains(rawSlot)) {
                // Locked top slots reject any direct click, so only deposit slots accept or give
                // items.
                event.isCancelled = true
            }
        } else if (rawSlot >= invSize && event.isShiftClick
            && (0 until invSize).any { it !in holder.depositSlots && event.inventory.getItem(it) == null }) {
            // A shift-click fills the first free top slot, locked ones too, and closing hands back
            // only the deposit, so here the item goes into a free deposit slot alone.
            event.isCancelled = true
            // When every deposit slot is full, the click stays cancelled and nothing moves.
            val free = holder.depositSlots.firstOrNull { event.inventory.getItem(it) == null } ?: return
            // The whole clicked stack goes into one empty slot; it is not merged into partly
            // filled deposit stacks.
            event.inventory.setItem(free, event.currentItem)
            event.currentItem = null
        }
    }

    @EventHandler
    fun onInventoryClose(event: InventoryCloseEvent) {
        // Acts only on the sell menu, and only for deposit slots, so filler and buttons are never
        // given to the player.
        val holder = event.inventory.holder as? SellHolder ?: return
        val player = event.player as? Player ?: return

        // Return unsold items from deposit to player inventory
        for (s in holder.depositSlots) {
            val item = event.inventory.getItem(s)
            if (item != null && item.type != Material.AIR) {
                // addItem returns the parts that did not fit; these are dropped at the player's
                // feet so nothing is lost.
                val leftover = player.inventory.addItem(item)
                for (remaining in leftover.values) {
                    player.world.dropItemNaturally(player.location, remaining)
                }
            }
        }
    }

    /**
     * Sells the whole main-hand stack at the value getWorth gives it, after checking for an empty
     * hand and an unpriced item.
     */
    fun sellHand(player: Player) {
        val item = player.inventory.itemInMainHand
        if (item.type == Material.AIR) {
            player.sendMsg("<prefix><#F87171>No sostienes ningún objeto con precio de venta válido en tu mano.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return
        }

        val worth = itemWorthService.getWorth(item)
        if (worth <= 0.0) {
            player.sendMsg("<prefix><#F87171>Este objeto no tiene un precio de venta configurado.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return
        }

        // The hand is cleared before paying, so the item cannot be sold twice.
        player.inventory.setItemInMainHand(org.bukkit.inventory.ItemStack(Material.AIR))
        economyService.deposit(player.uniqueId, worth)

        val formatted = economyService.format(worth)
        player.sendMsg("<prefix><#86EFAC>Venta completada: objeto vendido por <yellow>$formatted</yellow>.</#86EFAC>", Placeholder.parsed("prefix", getPrefix()))
        player.playSound(player.location, "entity.player.levelup", 1f, 1.2f)
    }

    /**
     * Prices each stack as getUnitPrice times amount, e.g. 32 items at 2.5 give 80.0. count adds
     * item amounts, not stacks.
     */
    fun sellAll(player: Player) {
        var total = 0.0
        var count = 0

        // Solo el almacenamiento (0..35): la armadura puesta y la mano secundaria no se venden.
        for (i in 0 until player.inventory.storageContents.size) {
            // Reads storage slots by index through getItem, so slot i matches the storageContents
            // position.
            val item = player.inventory.getItem(i) ?: continue
            if (item.type == Material.AIR) continue

            val unitPrice = itemWorthService.getUnitPrice(item.type)
            if (unitPrice > 0.0) {
                val worth = unitPrice * item.amount
                total += worth
                count += item.amount
                // Each priced slot is cleared as soon as it is counted; unpriced items are skipped
                // and stay.
                player.inventory.setItem(i, null)
            }
        }

        // Only a run that found no priced item reaches this branch, so nothing has been removed.
        if (total <= 0.0) {
            player.sendMsg("<prefix><#F87171>No se encontraron objetos con precio de venta en tu inventario.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return
        }

        economyService.deposit(player.uniqueId, total)
        val formatted = economyService.format(total)
        player.sendMsg("<prefix><#86EFAC>Venta completada: <white>$count</white> objetos vendidos por un total de <yellow>$formatted</yellow>.</#86EFAC>", Placeholder.parsed("prefix", getPrefix()))
        player.playSound(player.location, "entity.player.levelup", 1f, 1.2f)
    }

    /**
     * Reads "posiciones", then "slots", and falls back to defaultSlot when both are missing or
     * empty. It then keeps only control-row slots: with 4 rows (27..35) the default 40 is dropped,
     * leaving an empty list, so no button is drawn and no click matches.
     */
    private fun buttonSlots(section: ConfigurationSection?, controlStart: Int, inventorySize: Int, defaultSlot: Int): List<Int> {
        val configured = section?.getList("posiciones") ?: section?.getList("slots")
        return parseSlots(configured)
            .ifEmpty { listOf(defaultSlot) }
            .filter { it in controlStart until inventorySize }
    }
}
