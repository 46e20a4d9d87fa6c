/*
 * Toggles the god-mode flag stored on a user profile, for the sender or a named online player. The
 * profile is fetched from UserService, flipped, saved asynchronously, and then reported. The
 * message branch depends on the value after the flip.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.Bukkit

class GodCommand(private val userService: UserService) : BaseCommand(
    name = "god",
    permission = "axoutils.utility.god",
    usage = "Alterna el modo invulnerable (god)"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        val target = if (targetName != null) Bukkit.getPlayer(targetName) ?: context.player else context.player

        if (target == null) {
            context.send("<red>Jugador no encontrado o no eres un jugador.</red>")
            return
        }

        val profile = userService.getProfile(target)
        // The flag is flipped in place, so a profile at false becomes true and gets the activation
        // messages below.
        profile.godMode = !profile.godMode
        // The save is requested asynchronously, but the in-memory profile already holds the new
        // value. The messages below read that value directly.
        userService.saveProfile(profile, async = true)

        // Each branch messages the target, and messages the sender only when the sender differs
        // from the target.
        if (profile.godMode) {
            context.sendTo(target, "<#86EFAC>Modo Dios (inmortal) activado.</#86EFAC>")
            if (target != context.player) {
                context.send("<#86EFAC>Modo Dios activado para <yellow>${target.name}</yellow>.</#86EFAC>")
            }
        } else {
            context.sendTo(target, "<#FBBF24>Modo Dios desactivado.</#FBBF24>")
            if (target != context.player) {
                context.send("<#FBBF24>Modo Dios desactivado para <yellow>${target.name}</yellow>.</#FBBF24>")
            }
        }
    }
}
