/*
 * Builds the 54-slot kit item editor. Clones of the kit's first 45 items fill the top slots, and
 * buttons sit at 45, 49 and 53 of the bottom row, which KitEditorListener locks and reads on
 * close. Also holds helpers shared by the kit menus: button items, status text, sound formatting
 * and parsing, and mapping a KitDisplayState to its label or the kit's display item.
 */
package org.bralevan.axoutils.modules.kit

import org.bralevan.axoutils.core.text.Text
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.Sound
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

internal object KitEditorMenu {
    const val EDITABLE_SIZE = 45

    fun open(player: Player, kit: Kit) {
        val holder = KitEditorHolder(kit.id)
        val inventory = Bukkit.createInventory(
            holder,
            54,
            Text.parse("<#111827>Items del kit <dark_gray>-</dark_gray> <#FACC15>${kit.displayName}")
        )
        holder.bind(inventory)
        // Items are cloned, so edits in the inventory don't touch the kit's stored stacks. Only
        // the first 45 are shown, matching the 45 slots the close handler saves.
        kit.items.take(EDITABLE_SIZE).forEachIndexed { index, item -> inventory.setItem(index, item.clone()) }
        inventory.setItem(45, button(Material.ARROW, "<#38BDF8>Guardar y volver"))
        inventory.setItem(49, button(Material.COMPASS, "<#FACC15>Editor de items", listOf("<gray>Los 45 slots superiores se guardan al cerrar.")))
        inventory.setItem(53, button(Material.EMERALD_BLOCK, "<#22C55E>Guardar items"))
        player.openInventory(inventory)
    }
}

internal fun button(material: Material, name: String, lore: List<String> = emptyList()): ItemStack = ItemStack(material).apply {
    // itemMeta returns a copy, so the edited meta is assigned back; a material without meta gives
    // a plain stack.
    itemMeta = itemMeta?.also { meta ->
        meta.displayName(Text.parse(name))
        if (lore.isNotEmpty()) meta.lore(lore.map { Text.parse(it) })
    }
}

internal fun status(enabled: Boolean): String = if (enabled) "<gray>Estado:</gray> <#22C55E>Activado" else "<gray>Estado:</gray> <#F87171>Desactivado"

/**
 * Produces "NAME volume pitch", the same shape parseSound reads back.
 */
internal fun formatSound(sound: KitSound?): String = sound?.let { "${it.sound} ${it.volume} ${it.pitch}" } ?: "Sin sonido"

/**
 * Reads a sound name in any case, then an optional volume and pitch separated by whitespace.
 * Missing or non-numeric numbers default to 1; volume is clamped to 0..10 and pitch to 0..2. For
 * example, "block_note_block_pling 20 3" gives volume 10 and pitch 2. An unknown name returns
 * null.
 */
internal fun parseSound(value: String): KitSound? {
    if (value.equals("none", true) || value.equals("sin sonido", true)) return null
    val parts = value.trim().split(Regex("\\s+"))
    val sound = runCatching { Sound.valueOf(parts.first().uppercase()) }.getOrNull() ?: return null
    val volume = parts.getOrNull(1)?.toFloatOrNull() ?: 1f
    val pitch = parts.getOrNull(2)?.toFloatOrNull() ?: 1f
    return KitSound(sound.name, volume.coerceIn(0f, 10f), pitch.coerceIn(0f, 2f))
}

internal fun displayStateName(state: KitDisplayState): String = when (state) {
    KitDisplayState.DEFAULT -> "disponible"
    KitDisplayState.COOLDOWN -> "en cooldown"
    KitDisplayState.NO_PERMISSION -> "sin permiso"
    KitDisplayState.CLAIMED -> "reclamado"
}

/**
 * Each state maps to its own stored display item on the kit, which may be null.
 */
internal fun displayItem(kit: Kit, state: KitDisplayState): ItemStack? = when (state) {
    KitDisplayState.DEFAULT -> kit.displayDefault
    KitDisplayState.COOLDOWN -> kit.displayCooldown
    KitDisplayState.NO_PERMISSION -> kit.displayNoPermission
    KitDisplayState.CLAIMED -> kit.displayClaimed
}
