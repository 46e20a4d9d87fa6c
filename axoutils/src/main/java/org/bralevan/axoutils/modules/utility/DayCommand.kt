/*
 * Sets a world's clock to 1000 ticks, choosing the world through TimeCommand.resolveWorld from the
 * first argument, and offers world-name completion for that argument.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class DayCommand : BaseCommand(
    name = "day",
    permission = "axoutils.utility.time",
    aliases = listOf("dia", "día"),
    description = "Establece la hora del mundo a día (1000 ticks)",
    usage = "/day [mundo]"
) {
    override fun execute(context: CommandContext) {
        // When no world comes back, the message depends on whether a name was given, so a typed
        // name is reported back in the error.
        val world = TimeCommand.resolveWorld(context, 0) ?: run {
            val worldName = context.getArgOrNull(0)
            if (worldName != null) {
                context.send("<red>El mundo '<gold>${worldName}</gold>' no existe.</red>")
            } else {
                context.send("<red>No se encontró ningún mundo disponible.</red>")
            }
            return
        }

        world.time = 1000
        context.send("<green>Hora establecida a <gold>1000</gold> ticks (<yellow>day</yellow>) en <white>${world.name}</white>.</green>")
    }

    override fun tabComplete(context: CommandContext): List<String> {
        if (context.args.size == 1) {
            val q = context.args[0].lowercase()
            // Matches world names by case-insensitive prefix, so 'wo' offers 'World'; any other
            // argument count gets no suggestions.
            return Bukkit.getWorlds()
                .map { it.name }
                .filter { it.lowercase().startsWith(q) }
        }
        return emptyList()
    }
}
