/*
 * Routes inventory events for the warp menus to a handler per menu, choosing it by the type of the
 * inventory's holder. Each handler first cancels the click, so items can't be taken from or placed
 * into those menus. It then acts on the raw slot: it changes page, teleports, or changes a warp
 * through menuService.warpManager and reopens a menu to show the result. Per-menu state (page,
 * move mode, the warp being moved or edited) lives in the holder objects, and text entry goes
 * through anvilInput, whose callbacks reopen the menu that started it.
 */
package org.bralevan.axoutils.modules.warp.gui

import org.bralevan.axoutils.core.menu.parseSlots
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.core.text.Text
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.inventory.ItemStack

/**
 * Apart from its three collaborators the listener keeps no fields; all menu state is read from and
 * written to the holder of the open inventory.
 */
class WarpMenuListener(
    private val menuService: WarpMenuService,
    private val anvilInput: WarpAnvilInput,
    private val scheduler: Scheduler
) : Listener {

    /**
     * HIGHEST runs after the LOWEST to HIGH handlers, so the cancellation set in the menu handlers
     * is what MONITOR handlers finally see.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInventoryClick(event: InventoryClickEvent) {
        // Clicks by non-player entities are ignored.
        val player = event.whoClicked as? Player ?: return
        // A holder of none of these types leaves the event untouched, so inventories from other
        // code keep their normal behaviour.
        val holder = event.inventory.holder

        if (holder is WarpUserHolder) {
            handleUserClick(event, player, holder)
        } else if (holder is WarpAdminHolder) {
            handleAdminClick(event, player, holder)
        } else if (holder is WarpEditorHolder) {
            handleEditorClick(event, player, holder)
        } else if (holder is WarpDeleteConfirmHolder) {
            handleDeleteConfirmClick(event, player, holder)
        } else if (holder is WarpIconPickerHolder) {
            handleIconPickerClick(event, player, holder)
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInventoryDrag(event: InventoryDragEvent) {
        val holder = event.inventory.holder
        // Drags arrive as their own event, not as clicks, so without this check items could be
        // spread into menu slots even though every click is cancelled.
        if (holder is WarpUserHolder ||
            holder is WarpAdminHolder ||
            holder is WarpEditorHolder ||
            holder is WarpDeleteConfirmHolder ||
            holder is WarpIconPickerHolder) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    fun onInventoryClose(event: InventoryCloseEvent) {
        val holder = event.inventory.holder
        // Closing any inventory reaches this handler, but only an admin menu with a move in
        // progress needs cleanup.
        val player = event.player as? Player ?: return
        // During a move the cursor holds a copy of the warp icon, set in handleAdminClick;
        // clearing it on close keeps the player from walking away with that item.
        if (holder is WarpAdminHolder && holder.movingWarp != null) {
            // Limpiamos el cursor al salir del inventario
            player.setItemOnCursor(null)
        }
    }

    private fun handleUserClick(event: InventoryClickEvent, player: Player, holder: WarpUserHolder) {
        event.isCancelled = true
        val slot = event.rawSlot
        // Raw slots below zero are clicks outside the window, and slots at or above the top
        // inventory's size belong to the player's own inventory; neither triggers a menu action.
        if (slot < 0 || slot >= event.inventory.size) return

        when (slot) {
            38 -> {
                // Page 1 is the floor, so the previous-page slot does nothing on the first page.
                if (holder.page > 1) {
                    menuService.openUserWarpsGui(player, holder.page - 1)
                }
            }
            42 -> {
                // No upper bound is checked here; page + 1 is always passed to openUserWarpsGui.
                menuService.openUserWarpsGui(player, holder.page + 1)
            }
            else -> {
                // Buscar si este slot tiene un warp configurado en la página actual
                val warp = menuService.warpManager.getWarpAtSlot(holder.page, slot) ?: return
                
                // Verificar permisos
                if (!menuService.warpManager.hasPermissionForWarp(player, warp)) {
                    // The permission check comes before the location is resolved, so a player
                    // without access is never told whether the world is loaded.
                    menuService.sendFeedback(player, "<#F87171>No tienes permiso para viajar a este warp.</#F87171>")
                    return
                }

                // A null location is reported as the warp's world being unavailable; the menu
                // stays open in that case.
                val loc = warp.toLocation()
                if (loc != null) {
                    // The menu is closed before teleporting, which then uses the teleport
                    // service's configured warm-up.
                    player.closeInventory()
                    menuService.teleportService.teleport(player, loc, menuService.teleportService.warmupSeconds)
                } else {
                    menuService.sendFeedback(player, "<#F87171>El mundo de este warp ('${warp.world}') no está disponible.</#F87171>")
                }
            }
        }
    }

    private fun handleAdminClick(event: InventoryClickEvent, player: Player, holder: WarpAdminHolder) {
        event.isCancelled = true
        val slot = event.rawSlot
        if (slot < 0 || slot >= event.inventory.size) return

        // The admin layout is read from config on every click, so edits to warp-slots apply
        // without reopening the menu.
        val cfg = menuService.configManager.get("menus/warps/admin.yml")
        val warpSlots = parseSlots(cfg.getList("warp-slots"))
        
        val activeWarpSlots = if (warpSlots.isEmpty()) {
            // Fallback when warp-slots is empty: the inner seven columns of rows two to four of a
            // nine-wide chest, 21 slots in all.
            listOf(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34)
        } else {
            warpSlots
        }

        when (slot) {
            36 -> {
                // Alternar Modo Mover
                val newMoveMode = !holder.moveModeEnabled
                // Resetear el estado de moving cuando se cambia de modo
                player.setItemOnCursor(null)
                // Switching mode in either direction drops any pending move: the cursor is cleared
                // and the menu reopens with no moving warp.
                val modeName = if (newMoveMode) "<#86EFAC>activado</#86EFAC>" else "<#F87171>desactivado</#F87171>"
                menuService.sendFeedback(player, "<#FBBF24>Modo mover $modeName.</#FBBF24>")
                menuService.openAdminWarpsGui(player, holder.page, null, newMoveMode)
            }
            38 -> {
                if (holder.page > 1) {
                    // Page changes carry the moving warp and move mode along, so a warp picked up
                    // on page 2 can be dropped on page 3.
                    menuService.openAdminWarpsGui(player, holder.page - 1, holder.movingWarp, holder.moveModeEnabled)
                }
            }
            42 -> {
                // As with the previous-page slot, no upper bound is checked before opening the
                // next page.
                menuService.openAdminWarpsGui(player, holder.page + 1, holder.movingWarp, holder.moveModeEnabled)
            }
            else -> {
                // Comprobar si el slot está configurado como ranura de warp
                if (!activeWarpSlots.contains(slot)) return

                val clickedWarp = menuService.warpManager.getWarpAtSlot(holder.page, slot)

                // Verificar si estamos en el estado de "mover"
                val transitioningWarp = holder.movingWarp
                // With a move pending there are three outcomes. An empty slot relocates the warp
                // to this slot on the page being viewed. The same warp, matched by name ignoring
                // case, cancels the move. Another warp swaps slots with it. Each path clears the
                // cursor and reopens with no moving warp.
                if (transitioningWarp != null) {
                    if (clickedWarp == null) {
                        // Mover warp hacia una ranura vacía
                        menuService.warpManager.updateWarpSlot(transitioningWarp.name, slot, holder.page)
                        player.setItemOnCursor(null)
                        menuService.sendFeedback(player, "<#86EFAC>Warp <white>${transitioningWarp.name}</white> reubicado en la ranura <yellow>#${slot}</yellow>.</#86EFAC>")
                        menuService.openAdminWarpsGui(player, holder.page, null, holder.moveModeEnabled)
                    } else {
                        if (clickedWarp.name.equals(transitioningWarp.name, ignoreCase = true)) {
                            // Haciendo clic en el mismo warp que se está moviendo: Cancelar mover
                            player.setItemOnCursor(null)
                            menuService.sendFeedback(player, "<#FBBF24>Modo mover cancelado para <white>${transitioningWarp.name}</white>.</#FBBF24>")
                            menuService.openAdminWarpsGui(player, holder.page, null, holder.moveModeEnabled)
                        } else {
                            // Intercambiar ranuras entre warps
                            menuService.warpManager.swapWarpSlots(transitioningWarp.name, clickedWarp.name)
                            player.setItemOnCursor(null)
                            menuService.sendFeedback(player, "<#86EFAC>Ranuras intercambiadas entre <white>${transitioningWarp.name}</white> y <white>${clickedWarp.name}</white>.</#86EFAC>")
                            menuService.openAdminWarpsGui(player, holder.page, null, holder.moveModeEnabled)
                        }
                    }
                    // Returning here keeps a click made during a move from also creating, editing
                    // or deleting a warp.
                    return
                }

                // An empty slot with no move pending starts warp creation at that slot and page.
                if (clickedWarp == null) {
                    // Clic en ranura vacía: Abrir yunque para crear el nuevo warp
                    promptCreateWarp(player, slot, holder.page)
                } else {
                    // Clic en warp existente
                    val shouldMove = holder.moveModeEnabled || event.isShiftClick || event.click == ClickType.MIDDLE
                    // Shift and middle clicks start a move even with move mode off. Since
                    // isShiftClick is true for a shift-right-click, that click starts a move
                    // rather than opening the delete confirmation. A plain right-click deletes and
                    // any other click edits.
                    if (shouldMove) {
                        // Iniciar movimiento: poner el ítem del cursor con el ícono del warp
                        holder.movingWarp = clickedWarp
                        menuService.sendFeedback(player, "<#FBBF24>Warp <white>${clickedWarp.name}</white> en modo mover. Haz clic en una ranura libre o en otro warp para intercambiar.</#FBBF24>")
                        // The old holder's movingWarp, set just above, makes onInventoryClose
                        // clear the cursor when this reopen closes the old menu. That is why the
                        // icon is put on the cursor only after the reopen.
                        menuService.openAdminWarpsGui(player, holder.page, clickedWarp, holder.moveModeEnabled)
                        // Tras reabrir: el cierre del menú anterior limpia el cursor
                        player.setItemOnCursor(ItemStack(clickedWarp.icon))
                    } else if (event.isRightClick) {
                        // Clic derecho para borrar
                        menuService.openDeleteConfirmGui(player, clickedWarp)
                    } else {
                        // Clic izquierdo para editar
                        menuService.openWarpEditorGui(player, clickedWarp)
                    }
                }
            }
        }
    }

    /**
     * Opens an anvil prefilled with warp_<slot>; slot 12 gives "warp_12". The entered name is
     * trimmed, lowercased and has spaces replaced by underscores, so " Spawn Area " becomes
     * "spawn_area". An empty or already used name sends feedback and returns to the admin page. A
     * valid name creates a public ender-pearl warp at the admin's current location and opens its
     * editor. Cancelling returns to the admin page.
     */
    private fun promptCreateWarp(admin: Player, slot: Int, page: Int) {
        val defaultName = "warp_$slot"
        anvilInput.open(
            player = admin,
            title = Text.parse("<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Nombre del Nuevo Warp</bold></gradient>"),
            initialText = defaultName,
            onComplete = { enteredName ->
                val cleanName = enteredName.trim().lowercase().replace(' ', '_')
                if (cleanName.isEmpty()) {
                    menuService.sendFeedback(admin, "<#F87171>El nombre del warp no puede estar vacío.</#F87171>")
                    // Input made only of spaces ends up here, because the trim runs before this
                    // check.
                    menuService.openAdminWarpsGui(admin, page)
                    return@open
                }
                
                // Validar nombre duplicado
                if (menuService.warpManager.getWarp(cleanName) != null) {
                    // The lookup uses the normalized name, so "Spawn Area" and "spawn_area" count
                    // as duplicates.
                    menuService.sendFeedback(admin, "<#F87171>Ya existe un warp con el nombre '$cleanName'.</#F87171>")
                    menuService.openAdminWarpsGui(admin, page)
                    return@open
                }

                // Crear el warp en la ubicación actual del administrador
                val newWarp = menuService.warpManager.createWarp(
                    name = cleanName,
                    location = admin.location,
                    slot = slot,
                    page = page,
                    icon = Material.ENDER_PEARL,
                    displayName = "<gradient:#38BDF8:#2DD4BF><bold>$cleanName</bold></gradient>",
                    lore = listOf("<#9CA3AF>Warp creado por ${admin.name}.</#9CA3AF>"),
                    permission = null
                )
                menuService.sendFeedback(admin, "<#86EFAC>¡Warp <yellow>'$cleanName'</yellow> creado exitosamente en tu posición actual!</#86EFAC>")
                menuService.openWarpEditorGui(admin, newWarp)
            },
            onCancel = {
                menuService.openAdminWarpsGui(admin, page)
            }
        )
    }

    private fun handleEditorClick(event: InventoryClickEvent, player: Player, holder: WarpEditorHolder) {
        event.isCancelled = true
        val slot = event.rawSlot
        if (slot < 0 || slot >= event.inventory.size) return
        // Every action below addresses the warp by the name stored in the holder, then reopens the
        // editor with that same holder object.
        val warp = holder.warp

        when (slot) {
            // Slots 10 and 12 both act as the icon control.
            10, 12 -> {
                // Cambiar Ícono (clic derecho: restablecer, shift: ítem en mano, otro clic: biblioteca)
                if (event.isRightClick) {
                    menuService.warpManager.updateWarpIcon(warp.name, Material.ENDER_PEARL)
                    menuService.sendFeedback(player, "<#86EFAC>Icono del warp restablecido por defecto.</#86EFAC>")
                    menuService.openWarpEditorGui(player, warp)
                } else if (event.isShiftClick) {
                    // Usar el ítem sostenido en la mano principal
                    val itemInHand = player.inventory.itemInMainHand
                    // An empty main hand shows feedback but does not reopen the editor.
                    if (itemInHand.type.isAir) {
                        menuService.sendFeedback(player, "<#F87171>Debes sostener un ítem en tu mano principal.</#F87171>")
                    } else {
                        menuService.warpManager.updateWarpIcon(warp.name, itemInHand.type)
                        menuService.sendFeedback(player, "<#86EFAC>Icono cambiado a <#2DD4BF>${itemInHand.type.name}</#2DD4BF>.</#86EFAC>")
                        menuService.openWarpEditorGui(player, warp)
                    }
                } else {
                    // Elegir de la biblioteca
                    menuService.openIconPickerGui(player, warp)
                }
            }
            // The anvil starts with the display name, or with the warp name when none is set. The
            // text entered is stored as typed, without the normalization used for new warp names.
            13 -> {
                // Cambiar Nombre para Mostrar
                anvilInput.open(
                    player = player,
                    title = Text.parse("<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Nombre para Mostrar</bold></gradient>"),
                    initialText = warp.displayName ?: warp.name,
                    onComplete = { newName ->
                        menuService.warpManager.updateWarpDisplayName(warp.name, newName)
                        menuService.sendFeedback(player, "<#86EFAC>Nombre para mostrar actualizado.</#86EFAC>")
                        menuService.openWarpEditorGui(player, warp)
                    },
                    onCancel = {
                        menuService.openWarpEditorGui(player, warp)
                    }
                )
            }
            14 -> {
                // Cambiar Descripción (Lore Única Línea)
                if (event.isRightClick) {
                    // Right-click clears the lore with no prompt.
                    menuService.warpManager.updateWarpLore(warp.name, emptyList())
                    menuService.sendFeedback(player, "<#86EFAC>Descripción del warp borrada.</#86EFAC>")
                    menuService.openWarpEditorGui(player, warp)
                } else {
                    // Only the first lore line is offered for editing, and the result replaces the
                    // whole lore. A three-line lore edited here becomes one line, and blank input
                    // empties it.
                    anvilInput.open(
                        player = player,
                        title = Text.parse("<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Línea de Descripción</bold></gradient>"),
                        initialText = warp.lore.firstOrNull() ?: "",
                        onComplete = { newLine ->
                            val loreUpdate = if (newLine.isBlank()) emptyList() else listOf(newLine)
                            menuService.warpManager.updateWarpLore(warp.name, loreUpdate)
                            menuService.sendFeedback(player, "<#86EFAC>Descripción del warp actualizada.</#86EFAC>")
                            menuService.openWarpEditorGui(player, warp)
                        },
                        onCancel = {
                            menuService.openWarpEditorGui(player, warp)
                        }
                    )
                }
            }
            15 -> {
                // Alternar Permiso (Clic izquierdo: toggle preestablecido, Clic derecho: yunque custom)
                if (event.isRightClick) {
                    // With no explicit permission, the anvil is prefilled with the manager's
                    // default permission for this warp name.
                    val currentPerm = warp.permission ?: menuService.warpManager.getDefaultPermissionFor(warp.name)
                    anvilInput.open(
                        player = player,
                        title = Text.parse("<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Permiso Requerido</bold></gradient>"),
                        initialText = currentPerm,
                        onComplete = { customPerm ->
                            val cleanPerm = customPerm.trim().ifBlank { null }.let {
                                // Blank input or "publico" in any case maps to null, which is
                                // shown as Público; "  PUBLICO " trims to "PUBLICO" and becomes
                                // null.
                                if (it.equals("publico", ignoreCase = true)) null else it
                            }
                            menuService.warpManager.setWarpPermission(warp.name, cleanPerm)
                            val displayPerm = cleanPerm ?: "Público"
                            menuService.sendFeedback(player, "<#86EFAC>Permiso del warp actualizado a: <white>$displayPerm</white></#86EFAC>")
                            menuService.openWarpEditorGui(player, warp)
                        },
                        onCancel = {
                            menuService.openWarpEditorGui(player, warp)
                        }
                    )
                } else {
                    // The toggle's return value is the permission now in effect, with null meaning
                    // the warp is public.
                    val nextPermission = menuService.warpManager.toggleWarpPermission(warp.name)
                    val displayPerm = if (nextPermission == null) "<#86EFAC>Público</#86EFAC>" else "<#F87171>$nextPermission</#F87171>"
                    menuService.sendFeedback(player, "<#86EFAC>Permiso del warp alternado a: $displayPerm</#86EFAC>")
                    menuService.openWarpEditorGui(player, warp)
                }
            }
            16 -> {
                // Viajar al Warp
                val loc = warp.toLocation()
                if (loc != null) {
                    // As in the player menu, the inventory closes before the teleport starts.
                    player.closeInventory()
                    // Passes 0L where the player menu passes the warm-up.
                    menuService.teleportService.teleport(player, loc, 0L)
                } else {
                    menuService.sendFeedback(player, "<#F87171>El mundo de este warp no está cargado.</#F87171>")
                }
            }
            20 -> {
                // Eliminar Warp
                menuService.openDeleteConfirmGui(player, warp)
            }
            22 -> {
                // Volver
                menuService.openAdminWarpsGui(player, warp.page)
            }
        }
    }

    private fun handleDeleteConfirmClick(event: InventoryClickEvent, player: Player, holder: WarpDeleteConfirmHolder) {
        event.isCancelled = true
        // No range check here: only raw slots 11 and 15 act, so clicks outside the window
        // (negative slots) or on other slots do nothing.
        val slot = event.rawSlot
        val warp = holder.warp

        when (slot) {
            11 -> {
                // Confirmar eliminación
                menuService.warpManager.deleteWarp(warp.name)
                menuService.sendFeedback(player, "<#86EFAC>¡Warp <yellow>'${warp.name}'</yellow> eliminado permanentemente!</#86EFAC>")
                menuService.openAdminWarpsGui(player, warp.page)
            }
            15 -> {
                // Cancelar
                menuService.openWarpEditorGui(player, warp)
            }
        }
    }

    private fun handleIconPickerClick(event: InventoryClickEvent, player: Player, holder: WarpIconPickerHolder) {
        event.isCancelled = true
        val slot = event.rawSlot
        if (slot < 0 || slot >= event.inventory.size) return
        val warp = holder.warp

        when (slot) {
            48 -> {
                // Usar ítem de la mano
                val handItem = player.inventory.itemInMainHand
                // As in the editor, an empty hand gets feedback and the picker stays open.
                if (handItem.type.isAir) {
                    menuService.sendFeedback(player, "<#F87171>No tienes ningún ítem en tu mano principal.</#F87171>")
                } else {
                    menuService.warpManager.updateWarpIcon(warp.name, handItem.type)
                    menuService.sendFeedback(player, "<#86EFAC>Icono asignado a <#2DD4BF>${handItem.type.name}</#2DD4BF>.</#86EFAC>")
                    menuService.openWarpEditorGui(player, warp)
                }
            }
            49 -> {
                // Volver
                menuService.openWarpEditorGui(player, warp)
            }
            50 -> {
                // Restablecer
                menuService.warpManager.updateWarpIcon(warp.name, Material.ENDER_PEARL)
                // Same default icon as the editor's right-click reset.
                menuService.sendFeedback(player, "<#86EFAC>Icono restablecido a ENDER_PEARL.</#86EFAC>")
                menuService.openWarpEditorGui(player, warp)
            }
            else -> {
                // Any other top-inventory slot holding an item becomes the new icon; empty slots
                // return here.
                val clickedItem = event.currentItem ?: return
                // Black stained glass panes are skipped, so clicking on them does not change the
                // icon.
                if (clickedItem.type.isAir || clickedItem.type == Material.BLACK_STAINED_GLASS_PANE) return
                
                // Si el ítem es un ítem temático en la biblioteca, asignarlo
                menuService.warpManager.updateWarpIcon(warp.name, clickedItem.type)
                menuService.sendFeedback(player, "<#86EFAC>Icono cambiado exitosamente a <#2DD4BF>${clickedItem.type.name}</#2DD4BF>.</#86EFAC>")
                menuService.openWarpEditorGui(player, warp)
            }
        }
    }
}
