/*
 * Implements a world-clock command that can set the time of day, advance the clock, or report the
 * current time. execute dispatches on the first argument to a set, add or query branch. Each
 * branch parses its value with parseTimeTicks and chooses a world with resolveWorld, which tries
 * an explicit name, then the sender's world, then the first loaded world. Each set path wraps the
 * ticks into 0..23999 before assigning world.time and adds a getTimeLabel tag to the reply. A
 * first argument that is not a subcommand but parses as a time acts as an implicit set, with the
 * world name moved to argument index 1.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.World

class TimeCommand : BaseCommand(
    "time",
    "axoutils.utility.time",
    listOf("tiempo"),
    "Gestiona y cambia la hora del mundo (compatible con sintaxis vanilla)",
    "/time <set|add|query> <valor> [mundo]"
) {

    override fun execute(context: CommandContext) {
        // Lowercased so "SET" matches "set"; it is null only when no arguments were given.
        val subCommand = context.getArgOrNull(0)?.lowercase()

        // Si no hay subcomando, mostramos el uso general
        if (subCommand == null) {
            sendUsage(context)
            return
        }

        when (subCommand) {
            "set" -> {
                val timeArg = context.getArgOrNull(1)
                if (timeArg == null) {
                    context.send("<red>Uso: /time set <day|noon|night|midnight|sunrise|sunset|<ticks>> [mundo]</red>")
                    return
                }

                // Accepts named presets, d/s/t-suffixed amounts or plain non-negative numbers;
                // negative or unparseable input yields null.
                val targetTicks = parseTimeTicks(timeArg)
                if (targetTicks == null) {
                    context.send("<red>Hora inválida: '<gold>${timeArg}</gold>'. Usa day, noon, night, midnight o un número de ticks.</red>")
                    return
                }

                // The world name is the optional argument at index 2.
                val world = resolveWorld(context, 2)
                // A null world comes either from an unknown name or from there being no loaded
                // worlds; checking whether argument 2 was given picks which message to send.
                if (world == null) {
                    val argWorld = context.getArgOrNull(2)
                    if (argWorld != null) {
                        context.send("<red>El mundo '<gold>$argWorld</gold>' no existe.</red>")
                    } else {
                        context.send("<red>No se encontró ningún mundo disponible.</red>")
                    }
                    return
                }

                // Asegurar rango 0-24000
                val normalizedTicks = ((targetTicks % 24000L) + 24000L) % 24000L
                // The wrap above maps any tick count into a single day, e.g. 30000 becomes 6000
                // and "1d" (24000) becomes 0.
                world.time = normalizedTicks

                // Only exact preset values get a label, so 6001 ticks is reported with no tag.
                val label = getTimeLabel(normalizedTicks)
                val labelTag = label?.let { " (<yellow>$it</yellow>)" } ?: ""
                context.send("<green>Hora establecida a <gold>$normalizedTicks</gold> ticks${labelTag} en <white>${world.name}</white>.</green>")
            }

            "add" -> {
                val amountArg = context.getArgOrNull(1)
                if (amountArg == null) {
                    context.send("<red>Uso: /time add <ticks> [mundo]</red>")
                    return
                }

                // The same parser is used here, so presets also work as amounts: "/time add night"
                // adds 13000 ticks.
                val addTicks = parseTimeTicks(amountArg)
                if (addTicks == null) {
                    context.send("<red>Cantidad de ticks inválida: '<gold>${amountArg}</gold>'.</red>")
                    return
                }

                val world = resolveWorld(context, 2)
                if (world == null) {
                    val argWorld = context.getArgOrNull(2)
                    if (argWorld != null) {
                        context.send("<red>El mundo '<gold>$argWorld</gold>' no existe.</red>")
                    } else {
                        context.send("<red>No se encontró ningún mundo disponible.</red>")
                    }
                    return
                }

                // Cambiar el tiempo total ya actualiza la hora del día
                world.fullTime += addTicks

                // world.time is read after the update, so adding 1000 at time 23500 reports 500.
                context.send("<green>Se han añadido <gold>$addTicks</gold> ticks al mundo <white>${world.name}</white> (hora actual: <gold>${world.time}</gold> ticks).</green>")
            }

            "query" -> {
                // With no type argument the query defaults to daytime; the world is still read
                // from index 2, so a world name requires the type to be given first.
                val typeArg = context.getArgOrNull(1)?.lowercase() ?: "daytime"
                val world = resolveWorld(context, 2)
                if (world == null) {
                    val argWorld = context.getArgOrNull(2)
                    if (argWorld != null) {
                        context.send("<red>El mundo '<gold>$argWorld</gold>' no existe.</red>")
                    } else {
                        context.send("<red>No se encontró ningún mundo disponible.</red>")
                    }
                    return
                }

                when (typeArg) {
                    "daytime" -> {
                        context.send("<#38BDF8>La hora del día en <white>${world.name}</white> es <gold>${world.time}</gold> ticks.</#38BDF8>")
                    }
                    "gametime" -> {
                        context.send("<#38BDF8>El tiempo de juego en <white>${world.name}</white> es <gold>${world.gameTime}</gold> ticks.</#38BDF8>")
                    }
                    "day" -> {
                        // Integer division counts completed days, e.g. a fullTime of 50000 gives
                        // day 2.
                        val day = world.fullTime / 24000L
                        context.send("<#38BDF8>El día actual en <white>${world.name}</white> es el día <gold>$day</gold>.</#38BDF8>")
                    }
                    else -> {
                        context.send("<red>Tipo de consulta inválido. Usa: <yellow>daytime, gametime, day</yellow></red>")
                    }
                }
            }

            else -> {
                // Fallback opcional: intentar interpretar en caso de que el primer argumento sea la hora (p.ej. /time 6000)
                val possibleTicks = parseTimeTicks(subCommand)
                // Handles input such as "/time night" or "/time 6000 world_nether", where the
                // value sits at index 0 so the world name shifts to index 1.
                if (possibleTicks != null) {
                    // Actuar igual que /time set <ticks>
                    val world = resolveWorld(context, 1)
                    if (world == null) {
                        val argWorld = context.getArgOrNull(1)
                        if (argWorld != null) {
                            context.send("<red>El mundo '<gold>$argWorld</gold>' no existe.</red>")
                        } else {
                            context.send("<red>No se encontró ningún mundo disponible.</red>")
                        }
                        return
                    }
                    val normalizedTicks = ((possibleTicks % 24000L) + 24000L) % 24000L
                    world.time = normalizedTicks
                    val label = getTimeLabel(normalizedTicks)
                    val labelTag = label?.let { " (<yellow>$it</yellow>)" } ?: ""
                    context.send("<green>Hora establecida a <gold>$normalizedTicks</gold> ticks${labelTag} en <white>${world.name}</white>.</green>")
                } else {
                    // Input that is neither a subcommand nor a parseable time falls back to the
                    // general usage.
                    sendUsage(context)
                }
            }
        }
    }

    /**
     * Used both when no argument is given and when the first argument is unrecognised.
     */
    private fun sendUsage(context: CommandContext) {
        context.send("<red>Uso: /time <set|add|query> <valor> [mundo]</red>")
        context.send("<gray>Ejemplos: <yellow>/time set day</yellow>, <yellow>/time set night</yellow>, <yellow>/time set 6000</yellow>, <yellow>/time add 1000</yellow>, <yellow>/time query daytime</yellow></gray>")
    }

    override fun tabComplete(context: CommandContext): List<String> {
        val args = context.args
        // Guard against an empty argument list.
        if (args.isEmpty()) return emptyList()

        if (args.size == 1) {
            val partial = args[0].lowercase()
            // The preset names are offered alongside the subcommands to support the implicit-set
            // form; numeric ticks are not suggested in this position.
            val subCommands = listOf("set", "add", "query", "day", "night", "noon", "midnight", "sunrise", "sunset")
            return subCommands.filter { it.startsWith(partial) }
        }

        val sub = args[0].lowercase()
        if (args.size == 2) {
            val partial = args[1].lowercase()
            // Every list is filtered by a case-insensitive prefix match. Any other first word is
            // treated as an implicit set, so the second position suggests world names.
            when (sub) {
                "set" -> {
                    return listOf("day", "noon", "night", "midnight", "sunrise", "sunset", "0", "1000", "6000", "12000", "13000", "18000")
                        .filter { it.startsWith(partial) }
                }
                "add" -> {
                    // "1d" uses the parser's day suffix and equals 24000 ticks.
                    return listOf("1000", "2000", "6000", "12000", "24000", "1d")
                        .filter { it.startsWith(partial) }
                }
                "query" -> {
                    return listOf("daytime", "gametime", "day")
                        .filter { it.startsWith(partial) }
                }
                else -> {
                    // Si es un set implícito (p.ej. "/time day"), sugerir mundos
                    return Bukkit.getWorlds()
                        .map { it.name }
                        .filter { it.lowercase().startsWith(partial) }
                }
            }
        }

        // World names are completed in the third position only for the explicit subcommands,
        // because an implicit set takes its world at the second position.
        if (args.size == 3 && (sub == "set" || sub == "add" || sub == "query")) {
            val partial = args[2].lowercase()
            return Bukkit.getWorlds()
                .map { it.name }
                .filter { it.lowercase().startsWith(partial) }
        }

        return emptyList()
    }

    /**
     * Stateless helpers, kept in the companion so they can be called without a command instance.
     */
    companion object {
        /**
         * Parsea argumentos de tiempo esperando equivalencias vanilla como day, noon, night o ticks absolutos.
         */
        fun parseTimeTicks(raw: String): Long? {
            // Trimming and lowercasing let inputs such as " Night " match the presets.
            val str = raw.lowercase().trim()

            return when (str) {
                "day", "dia", "día" -> 1000L
                "noon", "midday", "mediodía", "mediodia" -> 6000L
                "sunset", "atardecer" -> 12000L
                "night", "noche" -> 13000L
                "midnight", "medianoche" -> 18000L
                "sunrise", "amanecer", "morning" -> 23000L
                else -> {
                    // Escala relativa en días (ej: "1d", "2d" -> 1 d equivale a 24000 ticks)
                    if (str.endsWith("d")) {
                        // The day suffix accepts fractions: "0.5d" gives 12000, and toLong
                        // truncates, so "0.00001d" gives 0. A bare "d" or a negative value gives
                        // null.
                        str.dropLast(1).toDoubleOrNull()?.let {
                            if (it >= 0) (it * 24000L).toLong() else null
                        }
                    }
                    // Escala relativa en segundos (ej: "10s" -> 10 s equivale a 200 ticks)
                    else if (str.endsWith("s")) {
                        // Seconds are converted at 20 ticks each, so "1.5s" gives 30.
                        str.dropLast(1).toDoubleOrNull()?.let {
                            if (it >= 0) (it * 20L).toLong() else null
                        }
                    }
                    // Escala en ticks directos con sufijo "t" (ej: "6000t")
                    else if (str.endsWith("t")) {
                        // The tick suffix accepts only whole numbers: "6000t" gives 6000 and
                        // "1.5t" gives null. Preset words ending in t, such as "sunset", are
                        // matched before this check.
                        str.dropLast(1).toLongOrNull()?.let {
                            if (it >= 0) it else null
                        }
                    }
                    // Números directos (ticks)
                    else {
                        // toLongOrNull returns null for text and for values outside the Long
                        // range, so both are rejected, as are negative numbers.
                        str.toLongOrNull()?.let {
                            if (it >= 0) it else null
                        }
                    }
                }
            }
        }

        /**
         * Obtiene etiquetas legibles para las marcas horarias estándar.
         */
        fun getTimeLabel(ticks: Long): String? {
            // Matches only exact values. 0 gets its own label, which can be reached through "/time
            // set 0" or through a wrapped "1d".
            return when (ticks) {
                1000L -> "day"
                6000L -> "noon"
                12000L -> "sunset"
                13000L -> "night"
                18000L -> "midnight"
                23000L -> "sunrise"
                0L -> "day start"
                else -> null
            }
        }

        /**
         * Resuelve el mundo objetivo, ya sea por el argumento dado, la posición del jugador o el mundo base.
         */
        fun resolveWorld(context: CommandContext, argIndex: Int): World? {
            // argIndex gives the position of the world name, which varies between the explicit and
            // implicit forms.
            val worldArg = context.getArgOrNull(argIndex)
            if (worldArg != null) {
                // Tries an exact lookup first, then a case-insensitive scan of the loaded worlds,
                // and returns null if neither matches.
                return Bukkit.getWorld(worldArg) ?: Bukkit.getWorlds().find { it.name.equals(worldArg, ignoreCase = true) }
            }

            // Without a name argument, a player sender's own world is used.
            val player = context.player
            if (player != null) {
                return player.world
            }

            // This is null only when no worlds are loaded.
            return Bukkit.getWorlds().firstOrNull()
        }
    }
}
