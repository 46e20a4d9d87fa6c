/*
 * Sets a world's weather to clear, rain or thunder by writing its storm and thundering flags,
 * takes an optional world argument, and offers tab completion for both arguments. execute parses
 * the weather type first, then resolves the world, then applies the flags and reports the result.
 * The world lookup is delegated to TimeCommand.resolveWorld with argument index 1.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit

class WeatherCommand : BaseCommand(
    name = "weather",
    permission = "axoutils.utility.weather",
    aliases = listOf("clima"),
    description = "Cambia el clima del mundo",
    usage = "/weather <clear|rain|thunder> [mundo]"
) {

    override fun execute(ctx: CommandContext) {
        // If getArgOrNull(0) yields null, the usage line is sent and execution stops. The type is
        // lowercased, so 'RAIN' and 'rain' reach the same branch.
        val type = ctx.getArgOrNull(0)?.lowercase() ?: run {
            ctx.send("<red>Uso: /weather <clear|rain|thunder> [mundo]</red>")
            return
        }

        // There are three outcomes. resolveWorld returns a world; or it returns null after a
        // second argument was typed, and that name is reported as missing; or it returns null with
        // no second argument, and no available world is reported. An unrecognised weather type
        // still goes through this lookup before the usage message is sent.
        val world = TimeCommand.resolveWorld(ctx, 1) 
            ?: ctx.getArgOrNull(1)?.let { 
                ctx.send("<red>El mundo '<gold>$it</gold>' no existe.</red>")
                return
            } ?: run {
                ctx.send("<red>No se encontró ningún mundo disponible.</red>")
                return
            }

        when (type) {
            "clear", "sun", "despejado", "soleado" -> {
                world.isStorm = false
                world.isThundering = false
                ctx.send("<green>Clima cambiado a <gold>despejado</gold> en <white>${world.name}</white>.</green>")
            }
            "rain", "lluvia" -> {
                world.isStorm = true
                // Rain sets thundering to false explicitly, so switching from thunder to rain does
                // not leave thundering on.
                world.isThundering = false
                ctx.send("<green>Clima cambiado a <gold>lluvia</gold> en <white>${world.name}</white>.</green>")
            }
            "thunder", "tormenta" -> {
                world.isStorm = true
                world.isThundering = true
                ctx.send("<green>Clima cambiado a <gold>tormenta eléctrica</gold> en <white>${world.name}</white>.</green>")
            }
            else -> ctx.send("<red>Uso: /weather <clear|rain|thunder> [mundo]</red>")
        }
    }

    override fun tabComplete(ctx: CommandContext): List<String> {
        return when (ctx.args.size) {
            // Only the English names plus 'sun' are suggested. The Spanish aliases that execute
            // accepts are never offered.
            1 -> listOf("clear", "rain", "thunder", "sun").filter { it.startsWith(ctx.args[0].lowercase()) }
            // World names are matched case-insensitively against the typed prefix. For example,
            // 'wor' suggests 'World_nether'.
            2 -> Bukkit.getWorlds().map { it.name }.filter { it.lowercase().startsWith(ctx.args[1].lowercase()) }
            else -> emptyList()
        }
    }
}
