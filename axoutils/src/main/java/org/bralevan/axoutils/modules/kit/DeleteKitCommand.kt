/*
 * Handles the deletekit command (alias delkit): the first argument names the kit,
 * KitService.deleteKit reports whether it removed one, and tab completion suggests stored kit ids.
 */
package org.bralevan.axoutils.modules.kit

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext

class DeleteKitCommand(
    private val service: KitService
) : BaseCommand(
    name = "deletekit",
    permission = "axoutils.admin.kits",
    description = "Elimina un kit existente",
    aliases = listOf("delkit")
) {
    override fun execute(context: CommandContext) {
        val id = context.getArgOrNull(0)
        if (id == null) {
            context.send("<red>Uso: /deletekit <id></red>")
            return
        }
        if (service.deleteKit(id)) {
            context.send("<green>Kit '<gold>$id</gold>' eliminado.</green>")
        } else {
            context.send("<red>No se encontró ningún kit con ese id.</red>")
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        if (context.args.size == 1) {
            // Matching ignores case, so typing "PV" suggests an id "pvp"; suggestions appear only
            // while the first argument is being typed.
            return service.getKitIds().filter { it.startsWith(context.args[0], ignoreCase = true) }
        }
        return emptyList()
    }
}
