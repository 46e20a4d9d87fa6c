package org.bralevan.axoutils.modules.warp.gui

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.MenuType
import org.bukkit.inventory.view.AnvilView

/**
 * Administra las sesiones activas de entrada mediante yunque (Anvil).
 *
 * Esta clase abstrae la complejidad técnica de abrir un virtual [AnvilView],
 * capturar el evento de renombrado (InventoryClickEvent en el slot de resultado 2)
 * y devolver el texto ingresado de forma segura al callback de la sesión.
 *
 * @property scheduler El planificador para ejecutar tareas sincrónicas.
 */
class WarpAnvilInput(private val scheduler: Scheduler) : Listener {

    // Almacena las sesiones de entrada activas por UUID del jugador
    private val activeSessions = ConcurrentHashMap<UUID, AnvilInputSession>()

    /**
     * Abre un menú de Yunque (Anvil) virtual para el jugador.
     *
     * @param player El jugador al cual se le abrirá el menú.
     * @param title El título del menú de yunque.
     * @param initialText El texto inicial que aparece en el slot izquierdo del Anvil.
     * @param onComplete Callback que se ejecuta con el texto ingresado (al hacer clic en el slot de resultado).
     * @param onCancel Callback que se ejecuta si el jugador cierra el menú sin confirmar.
     */
    fun open(
        player: Player,
        title: Component,
        initialText: String = "",
        onComplete: (String) -> Unit,
        onCancel: () -> Unit = {}
    ) {
        // Registrar la sesión activa
        val session = AnvilInputSession(player, initialText, onComplete, onCancel)
        // A second open for the same player replaces the earlier session, and that session's
        // callbacks are then never called here.
        activeSessions[player.uniqueId] = session

        // Crear el AnvilView
        val view = MenuType.ANVIL.create(player, title)

        // Colocar el ítem inicial (papel con el nombre) en el slot izquierdo (0)
        val inputItem = ItemStack(Material.PAPER)
        // itemMeta can be null, and then the paper is placed without a name.
        val meta = inputItem.itemMeta
        if (meta != null) {
            // The placeholder is only displayed, so initialText stays empty for the fallback
            // below.
            val text = if (initialText.isEmpty()) "Escribe aquí" else initialText
            meta.displayName(Component.text(text))
            inputItem.itemMeta = meta
        }
        view.topInventory.setItem(0, inputItem)

        // Abrir el inventario
        player.openInventory(view)
    }

    /**
     * Interceptor del evento de clic en el inventario.
     * Detecta cuando el jugador hace clic en el slot de resultado (slot 2) del Anvil,
     * lo cual representa la confirmación del texto renombrado.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInventoryClick(event: InventoryClickEvent) {
        // While a session exists, every click by this player is cancelled, in any inventory.
        val player = event.whoClicked as? Player ?: return

        // Verificar si este jugador tiene una sesión de Anvil activa
        val session = activeSessions[player.uniqueId] ?: return

        // Cancelar el clic para evitar mover ítems accidentalmente en el inventario virtual
        event.isCancelled = true

        // Slot 2 es el slot de resultado en un inventario de Yunque (Anvil)
        if (event.rawSlot == 2) {
            // Extraer el texto ingresado; si está vacío, usar el nombre del ítem resultado
            val anvilView = event.view as? AnvilView
            // rawSlot 2 is the anvil's result slot, not slot 2 of the player's own inventory. text
            // is null when the view is not an AnvilView.
            var text: String? = anvilView?.renameText

            // Blank typed text falls back to the clicked item's display name, converted to plain
            // text without formatting.
            if (text.isNullOrBlank()) {
                val current = event.currentItem
                if (current != null && current.hasItemMeta() && current.itemMeta!!.hasDisplayName()) {
                    text = PlainTextComponentSerializer.plainText()
                        .serialize(current.itemMeta!!.displayName()!!)
                }
            }

            // The text is trimmed, e.g. "  Spawn " gives "Spawn". initialText is used only when
            // text is still null, so blank input gives "".
            val finalText = text?.trim() ?: session.initialText

            // Remover la sesión para evitar ejecuciones dobles
            activeSessions.remove(player.uniqueId)
            // Quitar el papel del slot 0: al cerrarse, el yunque devuelve sus entradas al jugador
            anvilView?.topInventory?.setItem(0, null)

            // Ejecutar el callback de completado en el siguiente tick
            scheduler.runLaterAt(player, 1L) {
                // The session was already removed, so the close event fired here does not call
                // onCancel.
                player.closeInventory()
                session.onComplete(finalText)
            }
        }
    }

    /**
     * Interceptor del evento de cierre del inventario.
     * Si el jugador cierra el Anvil sin seleccionar el resultado, se cancela la sesión.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInventoryClose(event: InventoryCloseEvent) {
        val player = event.player as? Player ?: return
        // Only closing the anvil itself cancels: opening it closes the menu it came from first.
        if (event.view !is AnvilView) return
        // After a confirmation this returns null, so that close cancels nothing.
        val session = activeSessions.remove(player.uniqueId) ?: return
        // El yunque devuelve sus entradas al cerrarse; el papel es solo del menú
        event.view.topInventory.setItem(0, null)

        // Ejecutar el callback de cancelación en el siguiente tick
        scheduler.runLaterAt(player, 1L) {
            session.onCancel()
        }
    }
}
