/*
 * Builds the warp menus as Bukkit chest inventories: a paged player list, a paged admin editor
 * with a move mode, a per-warp editor, a delete confirmation and an icon picker. Each builder
 * follows the same steps. It loads its YAML menu file through configManager and fills a map of
 * %key% placeholders by plain string replacement. It creates the inventory with a holder object
 * that records the state passed in (page, warp, moving warp) and binds the inventory back to it.
 * It places decorative items first, then buttons, then content, so a later item overwrites an
 * earlier one in a shared slot, and finally opens the inventory.
 */
package org.bralevan.axoutils.modules.warp.gui

import kotlin.math.ceil
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.config.LanguageManager
import org.bralevan.axoutils.core.menu.MenuYamlLoader
import org.bralevan.axoutils.core.menu.parseSlots
import org.bralevan.axoutils.core.text.Text
import org.bralevan.axoutils.core.text.sendMsg
import org.bralevan.axoutils.modules.teleport.TeleportService
import org.bralevan.axoutils.modules.warp.Warp
import org.bralevan.axoutils.modules.warp.WarpManager
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.ItemStack

class WarpMenuService(
    val warpManager: WarpManager,
    val configManager: ConfigManager,
    val teleportService: TeleportService
) {

    /**
     * Falls back to the built-in gradient prefix when LanguageManager.instance is null or its
     * prefix is null.
     */
    fun getPrefix(): String =
        LanguageManager.instance?.prefix ?: "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>AxoUtils</bold></gradient> <dark_gray>»</dark_gray> "

    fun sendFeedback(player: Player, message: String) {
        // The prefix is inserted through a parsed placeholder, so its own markup tags render; the
        // message is part of the template string itself, so any markup it contains is parsed too.
        player.sendMsg("<prefix>$message", Placeholder.parsed("prefix", getPrefix()))
    }

    fun openUserWarpsGui(player: Player, page: Int = 1) {
        val cfg = configManager.get("menus/warps/warps.yml")
        val visibleWarps = warpManager.getWarpsForPlayer(player)

        // An empty or missing "warp-slots" list falls back to the 21 inner slots of rows two to
        // four; in this menu the list only sets how many warps count per page, because each warp
        // is placed at its own stored slot.
        val warpSlots = parseSlots(cfg.getList("warp-slots")).ifEmpty {
            listOf(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34)
        }
        val slotsPerPage = warpSlots.size

        // Calculamos el total de páginas basado en los warps visibles y su asignación de página
        val maxPageFromWarps = visibleWarps.maxOfOrNull { it.page } ?: 1
        // Page count from capacity, e.g. 25 warps with 21 slots gives ceil(1.19) = 2; with no
        // warps it gives max(1, 0) = 1.
        val calculatedPages = maxOf(1, ceil(visibleWarps.size.toDouble() / slotsPerPage).toInt())
        // A warp explicitly assigned to a higher page still gets its page, e.g. 5 warps with one
        // on page 3 gives max(3, 1) = 3 pages.
        val totalPages = maxOf(maxPageFromWarps, calculatedPages)

        // Out-of-range requests clamp, so page 0 opens page 1 and page 99 opens the last page.
        val currentPage = page.coerceIn(1, totalPages)

        val placeholders = mapOf(
            "%player%" to player.name,
            "%page%" to currentPage.toString(),
            "%pages%" to totalPages.toString(),
            "%warps%" to visibleWarps.size.toString()
        )

        var titleStr = cfg.getString("title", "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Lista de Warps</bold></gradient>")!!
        // Replacement is literal text substitution done key by key over the map, with no escaping
        // of the substituted values.
        placeholders.forEach { (k, v) -> titleStr = titleStr.replace(k, v) }
        val title = Text.parse(titleStr)

        // Rows are clamped to 1..6 because a chest inventory is 9 to 54 slots; the default 5 gives
        // 45 slots, indexes 0..44.
        val rows = cfg.getInt("rows", 5).coerceIn(1, 6)
        // The holder must exist before createInventory, which takes it as owner, so the inventory
        // is attached to it afterwards with bindInventory.
        val holder = WarpUserHolder(currentPage)
        val inv = Bukkit.createInventory(holder, rows * 9, title)
        holder.bindInventory(inv)

        // Bordes
        val borderSec = cfg.getConfigurationSection("items.border")
        if (borderSec != null) {
            val stack = MenuYamlLoader.createItemStack(borderSec, placeholders)
            val borderSlots = parseSlots(borderSec.getList("slots"))
            for (s in borderSlots) if (s in 0 until inv.size) inv.setItem(s, stack)
        }

        // Botón de información
        val infoSec = cfg.getConfigurationSection("buttons.info")
        if (infoSec != null) {
            val stack = MenuYamlLoader.createItemStack(infoSec, placeholders)
            // The info button uses the first entry of "slots" if any, otherwise the single "slot"
            // integer, defaulting to 40.
            val slot = parseSlots(infoSec.getList("slots")).firstOrNull() ?: infoSec.getInt("slot", 40)
            if (slot in 0 until inv.size) inv.setItem(slot, stack)
        }

        // Botones de página
        if (currentPage > 1) {
            val prevSec = cfg.getConfigurationSection("buttons.previous-page")
            if (prevSec != null) {
                val stack = MenuYamlLoader.createItemStack(prevSec, placeholders)
                val pSlots = parseSlots(prevSec.getList("slots")).ifEmpty { listOf(38) }
                for (s in pSlots) if (s in 0 until inv.size) inv.setItem(s, stack)
            }
        }
        // The next button appears only when a later page exists, as the previous button appears
        // only after page 1; a missing config section hides the button.
        if (currentPage < totalPages) {
            val nextSec = cfg.getConfigurationSection("buttons.next-page")
            if (nextSec != null) {
                val stack = MenuYamlLoader.createItemStack(nextSec, placeholders)
                val nSlots = parseSlots(nextSec.getList("slots")).ifEmpty { listOf(42) }
                for (s in nSlots) if (s in 0 until inv.size) inv.setItem(s, stack)
            }
        }

        // Colocar los warps visibles en la página actual
        val pageWarps = visibleWarps.filter { it.page == currentPage }
        val actionLoreList = cfg.getStringList("warp-item.action-lore")

        // Warps are placed after borders and buttons, so a warp whose slot matches one of them
        // replaces it; a warp with a slot outside the inventory is skipped, and of two warps
        // sharing a slot the later one wins.
        pageWarps.forEach { warp ->
            val targetSlot = warp.slot.takeIf { it in 0 until inv.size } ?: return@forEach
            // Coordinates are truncated toward zero by toInt, e.g. x = -3.7 shows as -3.
            val warpPlaceholders = placeholders + mapOf(
                "%name%" to warp.name,
                "%world%" to warp.world,
                "%x%" to warp.x.toInt().toString(),
                "%y%" to warp.y.toInt().toString(),
                "%z%" to warp.z.toInt().toString(),
                "%slot%" to warp.slot.toString()
            )

            // The page-wide placeholders are merged with the warp's own; on equal keys the warp's
            // value wins because it is the right-hand map.
            val stack = createUserWarpItemStack(warp, actionLoreList, warpPlaceholders)
            inv.setItem(targetSlot, stack)
        }

        player.openInventory(inv)
    }

    private fun createUserWarpItemStack(warp: Warp, actionLoreList: List<String>, placeholders: Map<String, String>): ItemStack {
        val stack = ItemStack(warp.icon)
        // Items without meta (such as air) are returned bare, with no name or lore.
        val meta = stack.itemMeta ?: return stack

        // A null displayName falls back to the warp's internal name in a bold gradient.
        val rawName = warp.displayName ?: "<gradient:#38BDF8:#2DD4BF><bold>${warp.name}</bold></gradient>"
        var formattedName = rawName
        placeholders.forEach { (k, v) -> formattedName = formattedName.replace(k, v) }
        meta.displayName(Text.parse(formattedName))

        val finalLore = mutableListOf<Component>()
        // Agregar Lore custom del warp
        warp.lore.forEach { line ->
            var l = line
            placeholders.forEach { (k, v) -> l = l.replace(k, v) }
            finalLore.add(Text.parse(l))
        }
        // Agregar instrucciones de acción de User
        actionLoreList.forEach { actionLine ->
            var l = actionLine
            placeholders.forEach { (k, v) -> l = l.replace(k, v) }
            finalLore.add(Text.parse(l))
        }

        meta.lore(finalLore)
        // The unrestricted Unbreaking 1 plus HIDE_ENCHANTS gives every listed warp the enchant
        // glint without showing an enchantment line.
        meta.addEnchant(Enchantment.UNBREAKING, 1, true)
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS)
        stack.itemMeta = meta
        return stack
    }

    /**
     * movingWarp marks a warp picked up for relocation, and moveModeEnabled marks move mode as on
     * without a selection; both are stored in the holder for the reopened menu.
     */
    fun openAdminWarpsGui(staff: Player, page: Int = 1, movingWarp: Warp? = null, moveModeEnabled: Boolean = false) {
        val cfg = configManager.get("menus/warps/admin.yml")
        val allWarps = warpManager.getWarps().toList()

        // Unlike the player menu, this list decides which slots get rendered, so a warp stored at
        // a slot not in the list does not appear here.
        val warpSlots = parseSlots(cfg.getList("warp-slots")).ifEmpty {
            listOf(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34)
        }

        val maxPageFromWarps = allWarps.maxOfOrNull { it.page } ?: 1
        // Pages come only from warp assignments, e.g. warps on pages 1 and 2 give 2 pages; no
        // extra page is added for capacity.
        val totalPages = maxOf(1, maxPageFromWarps)
        val currentPage = page.coerceIn(1, totalPages)

        // The status reads active in either move state, while the description names the warp only
        // once one is selected.
        val moveStatusStr = if (movingWarp != null || moveModeEnabled) "<#86EFAC>ACTIVADO</#86EFAC>" else "<#F87171>DESACTIVADO</#F87171>"
        val moveDescStr = if (movingWarp != null) "Moviendo '${movingWarp.name}'" else "Listo para seleccionar"
        val movingName = movingWarp?.name ?: ""

        val placeholders = mapOf(
            "%player%" to staff.name,
            "%page%" to currentPage.toString(),
            "%pages%" to totalPages.toString(),
            "%warps%" to allWarps.size.toString(),
            "%slots_count%" to warpSlots.size.toString(),
            "%move_status%" to moveStatusStr,
            "%move_desc%" to moveDescStr,
            "%moving_warp%" to movingName
        )

        var titleStr = cfg.getString("title", "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Editor de Warps</bold></gradient>")!!
        placeholders.forEach { (k, v) -> titleStr = titleStr.replace(k, v) }
        val title = Text.parse(titleStr)

        val rows = cfg.getInt("rows", 5).coerceIn(1, 6)
        val holder = WarpAdminHolder(currentPage, movingWarp, moveModeEnabled)
        val inv = Bukkit.createInventory(holder, rows * 9, title)
        holder.bindInventory(inv)

        // Bordes
        val borderSec = cfg.getConfigurationSection("items.border")
        if (borderSec != null) {
            val stack = MenuYamlLoader.createItemStack(borderSec, placeholders)
            val borderSlots = parseSlots(borderSec.getList("slots"))
            for (s in borderSlots) if (s in 0 until inv.size) inv.setItem(s, stack)
        }

        // Botón de información
        val infoSec = cfg.getConfigurationSection("buttons.info")
        if (infoSec != null) {
            val stack = MenuYamlLoader.createItemStack(infoSec, placeholders)
            val iSlots = parseSlots(infoSec.getList("slots")).ifEmpty { listOf(40) }
            for (s in iSlots) if (s in 0 until inv.size) inv.setItem(s, stack)
        }

        // Indicador de modo mover
        val displaySec = cfg.getConfigurationSection("buttons.move-mode-indicator")
        if (displaySec != null) {
            val stack = MenuYamlLoader.createItemStack(displaySec, placeholders)
            val dSlots = parseSlots(displaySec.getList("slots")).ifEmpty { listOf(36) }
            for (s in dSlots) if (s in 0 until inv.size) inv.setItem(s, stack)
        }

        // Botones de paginación
        if (currentPage > 1) {
            val prevSec = cfg.getConfigurationSection("buttons.previous-page")
            if (prevSec != null) {
                val stack = MenuYamlLoader.createItemStack(prevSec, placeholders)
                val pSlots = parseSlots(prevSec.getList("slots")).ifEmpty { listOf(38) }
                for (s in pSlots) if (s in 0 until inv.size) inv.setItem(s, stack)
            }
        }
        if (currentPage < totalPages) {
            val nextSec = cfg.getConfigurationSection("buttons.next-page")
            if (nextSec != null) {
                val stack = MenuYamlLoader.createItemStack(nextSec, placeholders)
                val nSlots = parseSlots(nextSec.getList("slots")).ifEmpty { listOf(42) }
                for (s in nSlots) if (s in 0 until inv.size) inv.setItem(s, stack)
            }
        }

        // Generar ítems de los warps
        val pageWarps = allWarps.filter { it.page == currentPage }
        // associateBy keeps the last warp for a duplicated slot on the same page.
        val warpsBySlot = pageWarps.associateBy { it.slot }

        val emptySlotSec = cfg.getConfigurationSection("empty-slot")
        val emptySlotMoveSec = cfg.getConfigurationSection("empty-slot-moving")

        // Each configured slot gets either its warp's item or an empty-slot item, so empty
        // positions stay visible as targets.
        for (s in warpSlots) {
            if (s !in 0 until inv.size) continue
            val warp = warpsBySlot[s]
            if (warp != null) {
                val stack = createAdminWarpItemStack(cfg, warp, movingWarp, placeholders)
                inv.setItem(s, stack)
            } else {
                // Ranura vacía: Renderizar empty-slot o slot intercambiador
                val isMovingMode = movingWarp != null
                // The moving variant is used only when a warp is actually selected and the section
                // exists; otherwise the normal empty-slot section applies.
                val secToUse = if (isMovingMode && emptySlotMoveSec != null) emptySlotMoveSec else emptySlotSec

                // With neither section configured the slot is left untouched and keeps any border
                // item already placed there.
                if (secToUse != null) {
                    val emptyPlaceholders = placeholders + mapOf("%slot%" to s.toString())
                    val stack = MenuYamlLoader.createItemStack(secToUse, emptyPlaceholders)
                    inv.setItem(s, stack)
                }
            }
        }

        staff.openInventory(inv)
    }

    private fun createAdminWarpItemStack(cfg: FileConfiguration, warp: Warp, movingWarp: Warp?, placeholders: Map<String, String>): ItemStack {
        val stack = ItemStack(warp.icon)
        val meta = stack.itemMeta ?: return stack

        // Public warps show a green label, and restricted ones show their permission node in red.
        val permDisplay = if (warp.isPublic()) "<#86EFAC>Público</#86EFAC>" else "<#F87171>${warp.permission}</#F87171>"
        val warpPlaceholders = placeholders + mapOf(
            "%name%" to warp.name,
            "%world%" to warp.world,
            "%x%" to warp.x.toInt().toString(),
            "%y%" to warp.y.toInt().toString(),
            "%z%" to warp.z.toInt().toString(),
            "%permission_display%" to permDisplay,
            "%slot%" to warp.slot.toString()
        )

        val rawDisplayName = warp.displayName ?: "<gradient:#38BDF8:#2DD4BF><bold>${warp.name}</bold></gradient>"
        var formattedName = rawDisplayName
        warpPlaceholders.forEach { (k, v) -> formattedName = formattedName.replace(k, v) }
        meta.displayName(Text.parse(formattedName))

        val finalLore = mutableListOf<Component>()
        warp.lore.forEach { line ->
            var l = line
            warpPlaceholders.forEach { (k, v) -> l = l.replace(k, v) }
            finalLore.add(Text.parse(l))
        }

        // Names are compared without case, so "Spawn" and "spawn" count as the same warp being
        // moved.
        val isThisMoving = movingWarp != null && movingWarp.name.equals(warp.name, ignoreCase = true)
        val isAnotherMoving = movingWarp != null && !isThisMoving

        // The selected warp shows the moving lore, every other warp shows the swap-target lore
        // while a selection exists, and the normal lore is used otherwise.
        val actionLore = when {
            isThisMoving -> cfg.getStringList("warp-item.moving-active-lore")
            isAnotherMoving -> cfg.getStringList("warp-item.swap-target-lore")
            else -> cfg.getStringList("warp-item.normal-lore")
        }

        actionLore.forEach { actionLine ->
            var l = actionLine
            warpPlaceholders.forEach { (k, v) -> l = l.replace(k, v) }
            finalLore.add(Text.parse(l))
        }

        meta.lore(finalLore)
        // Only the warp being moved gets the hidden enchant glint here, marking which item is
        // picked up.
        if (isThisMoving) {
            meta.addEnchant(Enchantment.UNBREAKING, 10, true)
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS)
        }
        stack.itemMeta = meta
        return stack
    }

    fun openWarpEditorGui(staff: Player, warp: Warp) {
        val cfg = configManager.get("menus/warps/editor.yml")
        val permDisplay = if (warp.isPublic()) "<#86EFAC>Público (Todos)</#86EFAC>" else "<#F87171>${warp.permission}</#F87171>"
        val rawDisplayName = warp.displayName ?: "<gradient:#38BDF8:#2DD4BF><bold>${warp.name}</bold></gradient>"

        // %display_name% holds the raw markup string, not rendered text, so it is substituted
        // as-is into the configured texts.
        val placeholders = mapOf(
            "%name%" to warp.name,
            "%display_name%" to rawDisplayName,
            "%world%" to warp.world,
            "%x%" to warp.x.toInt().toString(),
            "%y%" to warp.y.toInt().toString(),
            "%z%" to warp.z.toInt().toString(),
            "%icon%" to warp.icon.name,
            "%permission_display%" to permDisplay,
            "%slot%" to warp.slot.toString(),
            "%page%" to warp.page.toString()
        )

        var titleStr = cfg.getString("title", "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Personalizar Warp</bold></gradient> <dark_gray>»</dark_gray> <white>%name%</white>")!!
        placeholders.forEach { (k, v) -> titleStr = titleStr.replace(k, v) }
        val title = Text.parse(titleStr)

        val rows = cfg.getInt("rows", 3).coerceIn(1, 6)
        val holder = WarpEditorHolder(warp)
        val inv = Bukkit.createInventory(holder, rows * 9, title)
        holder.bindInventory(inv)

        // Rellenar rellenos
        val fillerSec = cfg.getConfigurationSection("items.filler")
        if (fillerSec != null) {
            val stack = MenuYamlLoader.createItemStack(fillerSec, placeholders)
            val fSlots = parseSlots(fillerSec.getList("slots"))
            for (s in fSlots) if (s in 0 until inv.size) inv.setItem(s, stack)
        }

        // Vista previa de ícono
        val previewSec = cfg.getConfigurationSection("buttons.preview")
        if (previewSec != null) {
            val baseStack = MenuYamlLoader.createItemStack(previewSec, placeholders)
            // The preview takes the name and lore from the config item but the material from the
            // warp's icon, so it always shows the current icon.
            val previewStack = ItemStack(warp.icon)
            previewStack.itemMeta = baseStack.itemMeta
            val slots = parseSlots(previewSec.getList("slots")).ifEmpty { listOf(10) }
            for (s in slots) if (s in 0 until inv.size) inv.setItem(s, previewStack)
        }

        // Otros botones
        val buttonNames = listOf("change-icon", "rename", "edit-lore", "permission-toggle", "teleport", "delete", "back")
        val defaultSlots = mapOf(
            "change-icon" to 12,
            "rename" to 13,
            "edit-lore" to 14,
            "permission-toggle" to 15,
            "teleport" to 16,
            "delete" to 20,
            "back" to 22
        )

        for (name in buttonNames) {
            val sec = cfg.getConfigurationSection("buttons.$name") ?: continue
            val stack = MenuYamlLoader.createItemStack(sec, placeholders)
            // A button with no "slots" list uses its fixed default slot, e.g. "delete" goes to 20;
            // a button without a config section is skipped entirely.
            val slots = parseSlots(sec.getList("slots")).ifEmpty { listOf(defaultSlots[name] ?: 10) }
            for (s in slots) if (s in 0 until inv.size) inv.setItem(s, stack)
        }

        staff.openInventory(inv)
    }

    /**
     * Shows the warp's name and coordinates so staff can check the target before deleting; the
     * holder keeps the warp for the confirm and cancel buttons.
     */
    fun openDeleteConfirmGui(staff: Player, warp: Warp) {
        val cfg = configManager.get("menus/warps/confirm.yml")
        val placeholders = mapOf(
            "%name%" to warp.name,
            "%world%" to warp.world,
            "%x%" to warp.x.toInt().toString(),
            "%y%" to warp.y.toInt().toString(),
            "%z%" to warp.z.toInt().toString(),
            "%slot%" to warp.slot.toString()
        )

        var titleStr = cfg.getString("title", "<#EF4444><bold>¿Eliminar Warp '%name%'?</bold></#EF4444>")!!
        placeholders.forEach { (k, v) -> titleStr = titleStr.replace(k, v) }
        val title = Text.parse(titleStr)

        val rows = cfg.getInt("rows", 3).coerceIn(1, 6)
        val holder = WarpDeleteConfirmHolder(warp)
        val inv = Bukkit.createInventory(holder, rows * 9, title)
        holder.bindInventory(inv)

        // Rellenos
        val fillerSec = cfg.getConfigurationSection("items.filler")
        if (fillerSec != null) {
            val stack = MenuYamlLoader.createItemStack(fillerSec, placeholders)
            val fSlots = parseSlots(fillerSec.getList("slots"))
            for (s in fSlots) if (s in 0 until inv.size) inv.setItem(s, stack)
        }

        // Botones
        val buttonNames = listOf("confirm", "info", "cancel")
        val defaultSlots = mapOf(
            "confirm" to 11,
            "info" to 13,
            "cancel" to 15
        )

        for (name in buttonNames) {
            val sec = cfg.getConfigurationSection("buttons.$name") ?: continue
            val stack = MenuYamlLoader.createItemStack(sec, placeholders)
            // Defaults put confirm, info and cancel at 11, 13 and 15, the left, middle and right
            // of the second row of a 3-row menu.
            val slots = parseSlots(sec.getList("slots")).ifEmpty { listOf(defaultSlots[name] ?: 13) }
            for (s in slots) if (s in 0 until inv.size) inv.setItem(s, stack)
        }

        staff.openInventory(inv)
    }

    fun openIconPickerGui(staff: Player, warp: Warp, page: Int = 1) {
        val cfg = configManager.get("menus/warps/icon-picker.yml")
        val handItem = staff.inventory.itemInMainHand
        // The label for an empty hand is shown in %hand_item%; otherwise the material's enum name
        // is shown.
        val handItemName = if (handItem.type.isAir) "Ninguno (Mano vacía)" else handItem.type.name

        val placeholders = mapOf(
            "%name%" to warp.name,
            "%current_icon%" to warp.icon.name,
            "%hand_item%" to handItemName
        )

        var titleStr = cfg.getString("title", "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Seleccionar Icono</bold></gradient> <dark_gray>»</dark_gray> <white>%name%</white>")!!
        placeholders.forEach { (k, v) -> titleStr = titleStr.replace(k, v) }
        val title = Text.parse(titleStr)

        val rows = cfg.getInt("rows", 6).coerceIn(1, 6)
        val holder = WarpIconPickerHolder(warp, page)
        val inv = Bukkit.createInventory(holder, rows * 9, title)
        holder.bindInventory(inv)

        // Relleno de interfaz
        val borderSec = cfg.getConfigurationSection("items.border")
        if (borderSec != null) {
            val stack = MenuYamlLoader.createItemStack(borderSec, placeholders)
            val bSlots = parseSlots(borderSec.getList("slots"))
            for (s in bSlots) if (s in 0 until inv.size) inv.setItem(s, stack)
        }

        // Item de la mano
        val handSec = cfg.getConfigurationSection("buttons.hand-item")
        if (handSec != null) {
            val baseStack = MenuYamlLoader.createItemStack(handSec, placeholders)
            // With an item held, the button shows that material carrying the configured name and
            // lore; with an empty hand the configured item is used unchanged.
            val stack = if (!handItem.type.isAir) {
                ItemStack(handItem.type).apply { itemMeta = baseStack.itemMeta }
            } else baseStack

            // These three buttons read only the single "slot" integer, defaulting to 48, 49 and
            // 50, the middle of the bottom row of a 6-row menu.
            val slot = handSec.getInt("slot", 48)
            if (slot in 0 until inv.size) inv.setItem(slot, stack)
        }

        // Botón de volver
        val backSec = cfg.getConfigurationSection("buttons.back")
        if (backSec != null) {
            val stack = MenuYamlLoader.createItemStack(backSec, placeholders)
            val slot = backSec.getInt("slot", 49)
            if (slot in 0 until inv.size) inv.setItem(slot, stack)
        }

        // Botón de reset
        val resetSec = cfg.getConfigurationSection("buttons.reset-default")
        if (resetSec != null) {
            val stack = MenuYamlLoader.createItemStack(resetSec, placeholders)
            val slot = resetSec.getInt("slot", 50)
            if (slot in 0 until inv.size) inv.setItem(slot, stack)
        }

        val iconSlots = parseSlots(cfg.getList("icon-slots")).ifEmpty {
            listOf(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43)
        }

        val availableIcons = cfg.getStringList("available-icons").ifEmpty {
            listOf("BEACON", "COMPASS", "RECOVERY_COMPASS", "NETHER_STAR", "ENDER_PEARL", "ENDER_EYE", "ENDER_CHEST", "CHEST", "BARREL", "SHULKER_BOX", "CRAFTING_TABLE", "ENCHANTING_TABLE", "ANVIL", "BOOKSHELF", "CAMPFIRE", "LANTERN", "LODESTONE", "RESPAWN_ANCHOR", "BELL", "DIAMOND_BLOCK", "EMERALD_BLOCK", "GOLD_BLOCK", "NETHERITE_BLOCK", "OBSIDIAN", "CRYING_OBSIDIAN")
        }

        // take() limits the icons to the number of slots, so each index has a slot, e.g. the 25
        // default icons fill 25 of the 28 default slots and leave three empty.
        availableIcons.take(iconSlots.size).forEachIndexed { index, matName ->
            val s = iconSlots.getOrNull(index) ?: return@forEachIndexed
            // A slot past the inventory end, e.g. 49 in a 5-row menu, is skipped.
            if (s >= inv.size) return@forEachIndexed

            // Names that match no material are skipped, so that slot stays empty or keeps its
            // border.
            val mat = Material.matchMaterial(matName) ?: return@forEachIndexed
            val isSelected = warp.icon == mat

            val itemStack = ItemStack(mat)
            val meta = itemStack.itemMeta ?: return@forEachIndexed
            // Convertir BEACON -> Beacon
            val cleanName = matName.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
            // The name is lowercased with underscores turned into spaces and only the first letter
            // capitalized, e.g. RECOVERY_COMPASS becomes "Recovery compass"; the current icon gets
            // a selected marker.
            meta.displayName(Text.parse("<#2DD4BF><bold>$cleanName</bold></#2DD4BF>${if (isSelected) " <#86EFAC>✔ Seleccionado</#86EFAC>" else ""}"))

            val lore = mutableListOf(
                "<#9CA3AF>Haz clic para asignar este icono</#9CA3AF>",
                "<#9CA3AF>al warp <white>${warp.name}</white>.</#9CA3AF>",
                ""
            )

            if (isSelected) {
                lore.add("<#86EFAC>▶ ¡Este es el icono actual!</#86EFAC>")
                // The current icon also gets the hidden enchant glint so it stands out in the
                // grid.
                meta.addEnchant(Enchantment.UNBREAKING, 1, true)
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS)
            } else {
                lore.add("<#2DD4BF>▶ Clic para seleccionar</#2DD4BF>")
            }

            meta.lore(lore.map { Text.parse(it) })
            itemStack.itemMeta = meta
            inv.setItem(s, itemStack)
        }

        staff.openInventory(inv)
    }
}
