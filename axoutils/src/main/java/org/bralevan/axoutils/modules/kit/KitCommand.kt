/*
 * Parses the /kit command and its tab completion, handing each action to KitService. With no
 * argument, or with list or menu, the player gets the kit selector, and preview looks up a kit id
 * and opens its preview. Any first argument that is not a reserved subcommand is treated as a kit
 * id and claimed. The create, delete, edit, set and menus branches first pass requireAdmin, which
 * checks a separate admin permission and reports the denial itself.
 */
package org.bralevan.axoutils.modules.kit

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.entity.Player
import org.bukkit.permissions.PermissionDefault

/**
 * Everyone may use the base command by default, while administrative subcommands depend on
 * requireAdmin rather than on this permission.
 */
class KitCommand(
    private val service: KitService
) : BaseCommand(
    name = "kit",
    permission = "axoutils.kit.use",
    aliases = listOf("kits"),
    description = "Reclama, previsualiza y administra kits",
    defaultPermission = PermissionDefault.TRUE
) {

    override fun execute(context: CommandContext) {
        // Every branch needs a player, and each return@requirePlayer below ends the whole command.
        context.requirePlayer { player ->
            when (val action = context.getArgOrNull(0)?.lowercase()) {
                null, "list", "menu" -> service.openKitSelector(player)
                "preview", "ver" -> withKit(context, 1) { kit ->
                    service.openKitPreview(player, kit)
                }

                "create", "crear" -> {
                    if (!requireAdmin(context)) return@requirePlayer
                    val id = context.getArgOrNull(1) ?: run {
                        context.send("<red>Uso: /kit create <id> [cooldown_segundos]</red>")
                        return@requirePlayer
                    }
                    // A missing or non-numeric cooldown falls back to 0 seconds instead of
                    // rejecting the command.
                    val cooldown = context.getLongOrNull(2) ?: 0L
                    when (val result = service.createKit(id, player, cooldown)) {
                        is KitCreateResult.Created -> {
                            context.send("<green>Kit '<gold>${result.kit.id}</gold>' creado desde tu inventario. Se abrió el editor de items.</green>")
                            // The editor opens straight away so the contents taken from the
                            // inventory can be adjusted.
                            service.openItemEditor(player, result.kit)
                        }
                        KitCreateResult.AlreadyExists -> context.send("<red>Ya existe un kit con ese id.</red>")
                        KitCreateResult.EmptyInventory -> context.send("<red>Necesitas al menos un item, armadura o item en mano secundaria.</red>")
                        KitCreateResult.InvalidId -> context.send("<red>El id debe tener 1-32 caracteres: letras, números, _ o -.</red>")
                    }
                }

                "delete", "eliminar" -> {
                    if (!requireAdmin(context)) return@requirePlayer
                    val id = context.getArgOrNull(1) ?: run {
                        context.send("<red>Uso: /kit delete <id></red>")
                        return@requirePlayer
                    }
                    if (service.deleteKit(id)) context.send("<green>Kit '<gold>$id</gold>' eliminado.</green>")
                    else context.send("<red>El kit '<gold>$id</gold>' no existe.</red>")
                }

                "edit", "editar" -> {
                    if (!requireAdmin(context)) return@requirePlayer
                    withKit(context, 1) { kit -> service.openKitSettings(player, kit) }
                }

                "set" -> {
                    if (!requireAdmin(context)) return@requirePlayer
                    updateSetting(context)
                }

                "menus" -> {
                    if (!requireAdmin(context)) return@requirePlayer
                    manageMenus(context)
                }
                else -> {
                    val id = action
                    val kit = service.getKit(id) ?: run {
                        context.send("<red>El kit '<gold>$id</gold>' no existe.</red>")
                        return@requirePlayer
                    }
                    service.claimKit(player, kit)
                }
            }
        }
    }

    private fun updateSetting(context: CommandContext) {
        // The expected layout is set, id, field, value, and each missing piece returns with its
        // own usage hint.
        val id = context.getArgOrNull(1) ?: return context.send("<red>Uso: /kit set <id> <campo> <valor></red>")
        val field = context.getArgOrNull(2)?.lowercase() ?: return context.send("<red>Campos: display-name, cooldown, permission, permission-required, one-time, auto-equip, clear-inventory.</red>")
        // Everything after the field is joined back with spaces, so "/kit set pvp display-name Kit
        // PvP" gives the value "Kit PvP".
        val value = context.args.drop(3).joinToString(" ").trim()
        if (value.isEmpty()) return context.send("<red>Indica un valor.</red>")
        // Each branch yields the updated kit or null. A failed parse (cooldown must be a Long,
        // flags accept only exact "true" or "false") or a null from updateSettings ends in the
        // single invalid-value reply, while an unknown field returns early.
        val updated = when (field) {
            "display-name", "name" -> service.updateSettings(id, displayName = value)
            "cooldown" -> value.toLongOrNull()?.let { service.updateSettings(id, cooldownSeconds = it) }
            "permission" -> service.updateSettings(id, permission = value)
            "permission-required" -> value.toBooleanStrictOrNull()?.let { service.updateSettings(id, permissionRequired = it) }
            "one-time" -> value.toBooleanStrictOrNull()?.let { service.updateSettings(id, oneTime = it) }
            "auto-equip" -> value.toBooleanStrictOrNull()?.let { service.updateSettings(id, autoEquip = it) }
            "clear-inventory" -> value.toBooleanStrictOrNull()?.let { service.updateSettings(id, clearInventory = it) }
            else -> return context.send("<red>Campo desconocido. No existen requirements en este sistema.</red>")
        } ?: return context.send("<red>Valor inválido o kit inexistente.</red>")
        context.send("<green>Configuración de '<gold>${updated.id}</gold>' guardada.</green>")
    }

    private fun manageMenus(context: CommandContext) {
        // The sub-action is at index 1 and any menu id at index 2, and a missing sub-action prints
        // the usage line.
        when (context.getArgOrNull(1)?.lowercase() ?: return context.send("<yellow>Uso: /kit menus <create|delete|open|list> [id]</yellow>")) {
            "create", "crear" -> {
                val id = context.getArgOrNull(2) ?: return context.send("<red>Uso: /kit menus create <id></red>")
                if (service.createKitMenu(id)) context.send("<green>Menú '<gold>$id</gold>' creado y enlazado al menú principal.</green>")
                else context.send("<red>No se pudo crear: el id es inválido o ya existe.</red>")
            }
            "delete", "eliminar" -> {
                val id = context.getArgOrNull(2) ?: return context.send("<red>Uso: /kit menus delete <id></red>")
                if (service.deleteKitMenu(id)) context.send("<green>Menú '<gold>$id</gold>' eliminado; sus kits volvieron al menú principal.</green>")
                else context.send("<red>No se pudo eliminar ese menú. El menú principal está protegido.</red>")
            }
            "list", "lista" -> context.send("<gray>Menús:</gray> <white>${service.getKitMenuIds().joinToString(", ")}</white>")
            "open", "abrir" -> {
                val id = context.getArgOrNull(2) ?: return context.send("<red>Uso: /kit menus open <id></red>")
                context.player?.let { service.navigateToKitMenu(it, id) }
            }
            else -> context.send("<yellow>Uso: /kit menus <create|delete|open|list> [id]</yellow>")
        }
    }

    /**
     * Resolves the kit id at the given argument index and sends a reply without running action if
     * the id is absent or unknown. run is inline, so the bare return exits withKit itself.
     */
    private fun withKit(context: CommandContext, argument: Int, action: (Kit) -> Unit) {
        val id = context.getArgOrNull(argument) ?: run {
            context.send("<red>Debes indicar el id del kit.</red>")
            return
        }
        val kit = service.getKit(id) ?: run {
            context.send("<red>El kit '<gold>$id</gold>' no existe.</red>")
            return
        }
        action(kit)
    }

    /**
     * Returns whether the sender holds axoutils.admin.kits and sends the localized no-permission
     * message when it does not, so callers only need to stop on false.
     */
    private fun requireAdmin(context: CommandContext): Boolean =
        context.hasPermission("axoutils.admin.kits").also {
            if (!it) context.sendLang("command.no-permission")
        }

    /**
     * The number of typed arguments picks the position being completed, and the last argument is
     * the partial word matched case-insensitively.
     */
    override fun tabComplete(context: CommandContext): List<String> {
        val options = listOf("preview", "create", "edit", "delete", "set", "menus", "list")
        return when (context.args.size) {
            // The first position mixes subcommands with kit ids because a bare id claims that kit,
            // so "p" offers preview plus every kit id starting with p.
            1 -> (options + service.getKitIds()).filter { it.startsWith(context.args[0], ignoreCase = true) }
            2 -> when (context.args[0].lowercase()) {
                "preview", "delete", "edit", "set" -> service.getKitIds().filter { it.startsWith(context.args[1], ignoreCase = true) }
                "menus" -> listOf("create", "delete", "open", "list").filter { it.startsWith(context.args[1], ignoreCase = true) }
                else -> emptyList()
            }
            // The third position completes field names after set, and completes menu ids only
            // after menus delete or menus open.
            3 -> if (context.args[0].equals("set", true)) listOf("display-name", "cooldown", "permission", "permission-required", "one-time", "auto-equip", "clear-inventory").filter { it.startsWith(context.args[2], ignoreCase = true) }
                else if (context.args[0].equals("menus", true) && context.args[1].lowercase() in setOf("delete", "open")) service.getKitMenuIds().filter { it.startsWith(context.args[2], ignoreCase = true) }
                else emptyList()
            else -> emptyList()
        }
    }
}
