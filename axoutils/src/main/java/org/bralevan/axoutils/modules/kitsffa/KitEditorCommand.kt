/*
 * Opens the kit layout editor. With no argument it shows the kit selector; otherwise it resolves
 * the first argument through KitLayoutService.getKit and opens that kit's editor, or sends
 * kit.not-found. Unlike /ffa, it does not check that the player is in an FFA world.
 */
package org.bralevan.axoutils.modules.kitsffa

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

/**
 * Comando con alias para invocar el editor de layouts sin escribir
 * `/ffa edit`. Permite atajos como `/kiteditor pvp` o `/kitlayout`.
 */
class KitEditorCommand(private val service: KitLayoutService) : BaseCommand(
    name = "kiteditor",
    permission = "axoutils.kitsffa.editor",
    aliases = listOf("kitlayout", "editkit"),
    description = "Organiza la distribución de ítems de tus kits",
    defaultPermission = PermissionDefault.TRUE
) {

    override fun execute(context: CommandContext) { context.requirePlayer { player ->
        val argument = context.getArgOrNull(0)
        if (argument == null) {
            KitLayoutEditorMenu.openSelector(player, service)
            return@requirePlayer
        }

        // Only the first argument is used, passed exactly as typed, and any further arguments are
        // ignored.
        val kit = service.getKit(argument) ?: run {
            context.sendLocalized("kit.not-found", "kit" to argument)
            return@requirePlayer
        }
        KitLayoutEditorMenu.open(player, kit, service)
    } }

    override fun tabComplete(context: CommandContext): List<String> {
        // Kit ids are suggested only for the first argument position.
        if (context.args.size == 1) {
            return service.getAvailableKits()
                .map { it.id }
                .filter { it.startsWith(context.args[0], ignoreCase = true) }
        }
        return emptyList()
    }
}
