/*
 * Handles the /ffa command for players, dispatching on the lowercased first argument to list kits,
 * apply a kit, open the layout editor menus, reset a stored layout or reload the service. Every
 * kit lookup goes through KitLayoutService.getKit, and the kit-applied message is sent only when
 * applyKit returns true. An unrecognized first argument is tried as a kit id before falling back
 * to the usage text. Tab completion offers subcommand names mixed with kit ids.
 */
package org.bralevan.axoutils.modules.kitsffa

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class FfaCommand(private val service: KitLayoutService) : BaseCommand(
    name = "ffa",
    permission = "axoutils.kitsffa.use",
    description = "Comandos de la modalidad FFA",
    defaultPermission = PermissionDefault.TRUE
) {

    /**
     * Each early return leaves the requirePlayer lambda, not execute. The world check runs before
     * any argument is read, so outside an FFA world even list and reload only answer with the
     * only-in-ffa-world message.
     */
    override fun execute(context: CommandContext) { context.requirePlayer { player ->
        val worldName = player.world.name
        if (!service.isFfaWorld(worldName)) {
            context.sendLocalized("kits-ffa.only-in-ffa-world")
            return@requirePlayer
        }

        // Lowercasing makes subcommands case-insensitive, so "/ffa LIST" matches "list". The
        // lowercased value is also what the else branch looks up as a kit id.
        val sub = context.getArgOrNull(0)?.lowercase()
        if (sub == null) {
            context.sendLocalized("kits-ffa.usage")
            return@requirePlayer
        }
        when (sub) {
            "kits", "list" -> {
                val kits = service.getAvailableKits()
                if (kits.isEmpty()) {
                    context.sendLocalized("kits-ffa.no-kits-available")
                } else {
                    context.sendLocalized(
                        "kits-ffa.available-kits",
                        "kits" to kits.joinToString(", ") { it.displayName }
                    )
                }
            }
            "kit", "claim" -> {
                val id = context.getArgOrNull(1)
                // With no second argument the player's remembered selection is applied. If there
                // is no selection, or its id no longer resolves to a kit, control falls through to
                // the selector menu.
                if (id == null) {
                    // Sin ID de kit: aplicar el último kit seleccionado.
                    val selectedId = service.getSelectedKit(player.uniqueId)
                    if (selectedId != null) {
                        val kit = service.getKit(selectedId)
                        if (kit != null) {
                            // When applyKit returns false, nothing is sent here, and the command
                            // still returns without opening the selector.
                            if (service.applyKit(player, kit)) {
                                context.sendLocalized("kits-ffa.kit-applied", "kit" to kit.displayName)
                            }
                            return@requirePlayer
                        }
                    }
                    // Si no hay kit seleccionado, abrir el selector.
                    KitLayoutEditorMenu.openSelector(player, service)
                    return@requirePlayer
                }
                val kit = service.getKit(id) ?: run {
                    context.sendLocalized("kit.not-found", "kit" to id)
                    return@requirePlayer
                }
                if (service.applyKit(player, kit)) {
                    context.sendLocalized("kits-ffa.kit-applied", "kit" to kit.displayName)
                }
            }
            "layout", "edit" -> {
                val id = context.getArgOrNull(1)
                if (id == null) {
                    // Mostrar menu de seleccion de kits
                    KitLayoutEditorMenu.openSelector(player, service)
                } else {
                    val kit = service.getKit(id) ?: run {
                        context.sendLocalized("kit.not-found", "kit" to id)
                        return@requirePlayer
                    }
                    KitLayoutEditorMenu.open(player, kit, service)
                }
            }
            "reset" -> {
                val id = context.getArgOrNull(1)
                if (id == null) {
                    context.sendLocalized("kits-ffa.usage")
                    return@requirePlayer
                }
                val kit = service.getKit(id) ?: run {
                    context.sendLocalized("kit.not-found", "kit" to id)
                    return@requirePlayer
                }
                // The layout is reset under the resolved kit's own id, not the raw argument the
                // player typed.
                service.resetLayout(player.uniqueId, kit.id)
                context.sendLocalized("kits-ffa.layout-reset", "kit" to kit.displayName)
            }
            "reload" -> {
                // Reload needs this extra permission on top of the command's own, and the FFA
                // world check above still applies first.
                if (!context.hasPermission("axoutils.admin.kitsffa")) {
                    context.sendLocalized("command.no-permission")
                    return@requirePlayer
                }
                service.reload()
                // The reported time is always the literal "0".
                context.sendLocalized(
                    "command.reload-success",
                    "time" to "0"
                )
            }
            else -> {
                // Intentar interpretar como ID de kit directo (alias /ffa <kitId>).
                val kit = service.getKit(sub)
                // Because sub was lowercased, "/ffa PvP" looks up "pvp" here.
                if (kit != null) {
                    if (service.applyKit(player, kit)) {
                        context.sendLocalized("kits-ffa.kit-applied", "kit" to kit.displayName)
                    }
                } else {
                    context.sendLocalized("kits-ffa.usage")
                }
            }
        }
    } }

    /**
     * The first argument suggests kit, edit, reset and list plus kit ids, filtered by a
     * case-insensitive prefix. For example, args ["ed"] yields "edit" and any kit id starting with
     * "ed". The second argument offers kit ids only after layout, kit, edit, claim or reset. No
     * FFA world check is made here.
     */
    override fun tabComplete(context: CommandContext): List<String> {
        // The kit ids are built on every call, even when the argument count leads to an empty
        // list.
        val kits = service.getAvailableKits().map { it.id }
        return when (context.args.size) {
            1 -> (listOf("kit", "edit", "reset", "list") + kits).filter {
                it.startsWith(context.args[0], ignoreCase = true)
            }
            2 -> {
                val sub = context.args[0].lowercase()
                if (sub in listOf("layout", "kit", "edit", "claim", "reset")) {
                    kits.filter { it.startsWith(context.args[1], ignoreCase = true) }
                } else emptyList()
            }
            else -> emptyList()
        }
    }
}
