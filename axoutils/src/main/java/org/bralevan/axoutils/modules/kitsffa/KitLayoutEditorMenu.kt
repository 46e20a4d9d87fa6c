/*
 * Builds the kit layout editor GUI and the kit selector without handling any clicks. `open` fills
 * a 54-slot chest: rows 1–4 (slots 0–35) hold the kit items, placed through `KitLayoutSlotMapper`
 * so the hotbar lands in slots 27–35 and the main inventory in 0–26. Row 5 shows an armor and
 * off-hand preview, and row 6 holds the reset (47), save (49) and cancel (51) buttons. The
 * inventory is bound to its holder before it is filled, and the player's cursor is stashed on the
 * holder only after opening.
 */
package org.bralevan.axoutils.modules.kitsffa

import net.kyori.adventure.text.Component
import org.bralevan.axoutils.core.config.localized
import org.bralevan.axoutils.core.text.sendMsg
import org.bralevan.axoutils.core.text.setCustomDisplayName
import org.bralevan.axoutils.core.text.setCustomLore
import org.bralevan.axoutils.core.text.Text
import org.bralevan.axoutils.modules.kit.Kit
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.Sound
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

/**
 * Render del menú de edición de layout de kit FFA. No contiene listeners.
 */
object KitLayoutEditorMenu {

    /** Abre el editor para el [kit] indicado. */
    fun open(player: Player, kit: Kit, service: KitLayoutService) {
        // The holder carries the kit and service with the inventory and is bound at the next step
        // once the inventory exists.
        val holder = KitLayoutEditorHolder(kit, service)
        // The `!!` rests on the default being returned when the key is missing. Both `<kit>` and
        // `%kit%` are replaced before parsing, so the kit name is parsed together with the
        // pattern's tags.
        val titlePattern = service.config().getString(
            "layout-editor.title",
            "<dark_gray>Organizar Kit: <gradient:#38BDF8:#818CF8><kit></gradient></dark_gray>"
        )!!
        val titleComp = Text.parse(
            titlePattern
                .replace("<kit>", kit.displayName)
                .replace("%kit%", kit.displayName)
        )
        // 54 slots means six rows of nine, which matches the slot ranges used by the row setup
        // below.
        val inventory = Bukkit.createInventory(holder, 54, Text.toLegacy(titleComp))
        holder.bind(inventory)

        // 1. Populate Main 36 slots inventory from saved layout or kit default
        populateKitItems(player, inventory, kit, service)

        // 2. Populate Row 5 (Armor Preview)
        setupArmorPreviewRow(inventory, kit)

        // 3. Populate Row 6 (Control Buttons)
        setupControlButtonsRow(inventory)

        // If another inventory ends up on top after opening, the method returns here, and the
        // cursor is left alone.
        player.openInventory(inventory)

        // Guardrail: cursor nativo — solo si el jugador sigue en este menú tras abrir.
        if (player.openInventory.topInventory !== inventory) return
        // A copy of the cursor item, or null when it is empty or air, is kept on the holder, and
        // then the cursor is cleared.
        holder.originalCursor = player.itemOnCursor.takeIf { it.type != Material.AIR }?.clone()
        player.itemOnCursor = null
        // A failure to play the sound does not abort the method, because the menu is already open.
        runCatching { player.playSound(player.location, Sound.BLOCK_CHEST_OPEN, 0.8f, 1.0f) }
    }

    /** Abre el selector de kit (cuando hay más de uno). */
    fun openSelector(player: Player, service: KitLayoutService) {
        val kits = service.getAvailableKits()
        if (kits.isEmpty()) {
            player.sendMsg(player.localized("kits-ffa.no-kits-available"))
            return
        }
        // With exactly one kit, the selector is skipped and the editor opens directly.
        if (kits.size == 1) {
            open(player, kits.first(), service)
            return
        }

        // Rows are rounded up and capped. For example, 10 kits give (10+8)/9 = 2 rows (18 slots),
        // and 60 kits are capped at 6 rows, so kits from index 54 on are skipped by the check
        // below.
        val rows = ((kits.size + 8) / 9).coerceIn(1, 6)
        val holder = KitSelectorHolder(service)
        val title = Text.toLegacy(Text.parse("<dark_gray>Seleccionar Kit para Organizar</dark_gray>"))
        val inventory = Bukkit.createInventory(holder, rows * 9, title)
        holder.bind(inventory)

        kits.forEachIndexed { idx, kit ->
            if (idx < rows * 9) {
                // The icon falls back from `displayDefault` to the first kit item, then to a
                // chest, and is cloned so the kit's own stack is not renamed. Slot `idx` holds
                // `kits[idx]`.
                val displayIcon = kit.displayDefault ?: kit.items.firstOrNull() ?: ItemStack(Material.CHEST)
                val icon = displayIcon.clone()
                val meta = icon.itemMeta
                if (meta != null) {
                    meta.setCustomDisplayName(Text.parse("<gradient:#38BDF8:#818CF8><bold>${kit.displayName}</bold></gradient>"))
                    meta.setCustomLore(
                        listOf(
                            Text.parse("<gray>Haz clic para abrir el editor</gray>"),
                            Text.parse("<gray>y organizar tus posiciones de ítems.</gray>")
                        )
                    )
                }
                icon.itemMeta = meta
                inventory.setItem(idx, icon)
            }
        }
        player.openInventory(inventory)
    }

    /** Popula la fila principal de inventario del jugador (slots 0–35). */
    private fun populateKitItems(player: Player, inventory: Inventory, kit: Kit, service: KitLayoutService) {
        val uuid = player.uniqueId
        // A saved layout is looked up by player UUID and kit id. An empty or missing layout falls
        // back to the kit defaults.
        val layout = service.getLayout(uuid, kit.id)
        if (layout != null && layout.slots.isNotEmpty()) {
            layout.slots.forEach { (pSlot, stack) ->
                val cSlot = KitLayoutSlotMapper.playerToChestSlot(pSlot)
                if (cSlot in 0 until 36) {
                    // Air and zero-amount stacks are skipped, so those slots stay empty.
                    if (stack.type != Material.AIR && stack.amount > 0) {
                        inventory.setItem(cSlot, stack.clone())
                    }
                }
            }
        } else {
            // The index in `kit.items` is used as the player slot, and only the first 36 are
            // placed.
            kit.items.forEachIndexed { idx, stack ->
                if (idx in 0 until 36) {
                    val cSlot = KitLayoutSlotMapper.playerToChestSlot(idx)
                    if (cSlot in 0 until 36) {
                        if (stack.type != Material.AIR && stack.amount > 0) {
                            inventory.setItem(cSlot, stack.clone())
                        }
                    }
                }
            }
        }
    }

    private fun setupArmorPreviewRow(inventory: Inventory, kit: Kit) {
        val glass = createButton(Material.GRAY_STAINED_GLASS_PANE, " ")
        // Slots decorators
        listOf(36, 37, 43, 44).forEach { inventory.setItem(it, glass.clone()) }

        // Armor preview
        val helmet = kit.armor.getOrNull(3)?.takeIf { it.type != Material.AIR } ?: createButton(Material.BARRIER, "<red>Sin Casco</red>")
        val chest = kit.armor.getOrNull(2)?.takeIf { it.type != Material.AIR } ?: createButton(Material.BARRIER, "<red>Sin Pechera</red>")
        val legs = kit.armor.getOrNull(1)?.takeIf { it.type != Material.AIR } ?: createButton(Material.BARRIER, "<red>Sin Pantalones</red>")
        val boots = kit.armor.getOrNull(0)?.takeIf { it.type != Material.AIR } ?: createButton(Material.BARRIER, "<red>Sin Botas</red>")
        val offhand = kit.offHand?.takeIf { it.type != Material.AIR } ?: createButton(Material.BARRIER, "<red>Sin Mano Secundaria</red>")

        inventory.setItem(38, helmet.clone())
        inventory.setItem(39, chest.clone())
        inventory.setItem(40, legs.clone())
        inventory.setItem(41, boots.clone())
        inventory.setItem(42, offhand.clone())
    }

    private fun setupControlButtonsRow(inventory: Inventory) {
        val glass = createButton(Material.GRAY_STAINED_GLASS_PANE, " ")
        // Glass fills every slot in row 6 except the three buttons at 47, 49 and 51.
        listOf(45, 46, 48, 50, 52, 53).forEach { inventory.setItem(it, glass.clone()) }

        val resetBtn = createButton(Material.HOPPER, "<#FBBF24><bold>Restablecer por Defecto</bold></#FBBF24>", listOf(
            "<gray>Haz clic para volver a la distribución</gray>",
            "<gray>original de este kit.</gray>"
        ))
        val saveBtn = createButton(Material.EMERALD, "<#86EFAC><bold>Guardar Distribución</bold></#86EFAC>", listOf(
            "<gray>Guarda tus posiciones personalizadas</gray>",
            "<gray>para cuando reclames este kit.</gray>"
        ))
        val cancelBtn = createButton(Material.BARRIER, "<#F87171><bold>Cancelar y Salir</bold></#F87171>", listOf(
            "<gray>Cierra el editor sin guardar los cambios.</gray>"
        ))

        inventory.setItem(47, resetBtn) // Reset layout
        inventory.setItem(49, saveBtn) // Save layout
        inventory.setItem(51, cancelBtn) // Cancel
    }

    /**
     * Clears only slots 0–35 and refills them from the kit defaults with the same mapping as
     * `populateKitItems`, ignoring any saved layout. The preview and button rows are untouched,
     * and nothing is saved here.
     */
    fun resetToDefaults(inventory: Inventory, kit: Kit) {
        // Limpia inventario principal (slots 0-35) y lo vuelve a poblar
        for (i in 0 until 36) inventory.setItem(i, null)
        kit.items.forEachIndexed { idx, stack ->
            if (idx in 0 until 36) {
                val cSlot = KitLayoutSlotMapper.playerToChestSlot(idx)
                if (cSlot in 0 until 36 && stack.type != Material.AIR && stack.amount > 0) {
                    inventory.setItem(cSlot, stack.clone())
                }
            }
        }
    }

    /**
     * Name and lore go through `Text.parse`, and lore is set only when the list is non-empty. The
     * glass panes pass " " as their name.
     */
    private fun createButton(material: Material, displayName: String, lore: List<String> = emptyList()): ItemStack {
        val item = ItemStack(material)
        val meta = item.itemMeta
        if (meta != null) {
            meta.setCustomDisplayName(Text.parse(displayName))
            if (lore.isNotEmpty()) {
                meta.setCustomLore(lore.map { Text.parse(it) })
            }
        }
        item.itemMeta = meta
        return item
    }
}
