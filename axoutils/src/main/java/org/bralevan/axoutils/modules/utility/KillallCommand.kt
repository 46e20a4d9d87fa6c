/*
 * Implements /killall, which removes every entity of one chosen category from the sender's current
 * world and reports how many were removed.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.entity.Animals
import org.bukkit.entity.Item
import org.bukkit.entity.Monster

class KillallCommand : BaseCommand(
    name = "killall",
    permission = "axoutils.admin.killall",
    description = "Elimina entidades (monsters, animals, items) del mundo"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val type = context.getArgOrNull(0)?.lowercase() ?: "monsters"
            val world = player.world
            var count = 0

            world.entities.forEach { entity ->
                val shouldKill = when(type) {
                    "monsters", "mobs" -> entity is Monster
                    "animals" -> entity is Animals
                    "items", "drops" -> entity is Item
                    else -> false
                }

                if (shouldKill) {
                    entity.remove()
                    count++
                }
            }

            // The lowercased word is echoed back as given, including aliases such as mobs.
            context.send("<green>Se han eliminado <gold>$count</gold> entidades de tipo '<yellow>$type</yellow>'.</green>")
        }
    }
}
