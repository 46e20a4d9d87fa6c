/*
 * Toggles flight for the sender or a named player, mirrors the new state into the profile from
 * UserService and saves it, then messages the target and, when different, the sender.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.Bukkit

class FlyCommand(private val userService: UserService) : BaseCommand(
    name = "fly",
    permission = "axoutils.utility.fly",
    description = "Alterna el modo de vuelo"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        val target = if (targetName != null) {
            // An unknown name falls back to the sender; the error is sent only when neither
            // resolves.
            Bukkit.getPlayer(targetName) ?: context.player
        } else {
            context.player
        }

        if (target == null) {
            context.send("<red>Jugador no encontrado o no eres un jugador.</red>")
            return
        }

        val profile = userService.getProfile(target)
        target.allowFlight = !target.allowFlight
        // Clearing isFlying along with allowFlight keeps the two flags consistent when flight is
        // turned off.
        if (!target.allowFlight) target.isFlying = false
        // flyMode is read from allowFlight after the toggle, so the profile stores the state just
        // applied.
        profile.flyMode = target.allowFlight
        userService.saveProfile(profile, true)

        if (target.allowFlight) {
            context.sendTo(target, "<#86EFAC>Modo de vuelo activado.</#86EFAC>")
            if (target != context.player) {
                context.send("<#86EFAC>Modo de vuelo activado para <yellow>${target.name}</yellow>.</#86EFAC>")
            }
        } else {
            context.sendTo(target, "<#FBBF24>Modo de vuelo desactivado.</#FBBF24>")
            if (target != context.player) {
                context.send("<#FBBF24>Modo de vuelo desactivado para <yellow>${target.name}</yellow>.</#FBBF24>")
            }
        }
    }
}
