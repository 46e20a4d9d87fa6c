/*
 * Sets a world's time to 13000 ticks, using the world that TimeCommand.resolveWorld picks from the
 * first argument. It also suggests world names while that argument is being typed.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class NightCommand : BaseCommand(
    name = "night",
    aliases = listOf("noche"),
    permission = "axoutils.utility.time",
    description = "Establece la hora del mundo a noche (13000 ticks)",
    usage = "/night [mundo]"
) {
    override fun execute(context: CommandContext) {
        val world = TimeCommand.resolveWorld(context, 0)
        // A null world gets a different message depending on whether a name was given, so a bad
        // name can be told apart from having no world at all.
        if (world == null) {
            val worldName = context.getArgOrNull(0)
            if (worldName != null) {
                context.send("<red>El mundo '<gold>$worldName</gold>' no existe.</red>")
            } else {
                context.send("<red>No se encontró ningún mundo disponible.</red>")
            }
            return
        }

        world.time = 13000L
        context.send("<green>Hora establecida a <gold>13000</gold> ticks (<yellow>night</yellow>) en <white>${world.name}</white>.</green>")
    }

    override fun tabComplete(context: CommandContext): List<String> {
        if (context.args.size == 1) {
            // Suggestions use a case-insensitive prefix test on loaded worlds, and an empty
            // argument matches every world.
            val q = context.args[0].lowercase()
            return Bukkit.getWorlds()
                .map { it.name }
                .filter { it.lowercase().startsWith(q) }
        }
        return emptyList()
    }
}
