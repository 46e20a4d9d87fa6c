/*
 * Sets the caller's fly speed while flying, and otherwise their walk speed, from an argument of 1
 * to 10. A scaled copy is stored in the profile, which is then saved.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.user.UserService

class SpeedCommand(
    private val userService: UserService
) : BaseCommand(
    name = "speed",
    permission = "axoutils.utility.speed",
    description = "Modifica la velocidad de vuelo o caminata (1 a 10)"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val speedArg = context.getIntOrNull(0)
            if (speedArg == null || speedArg !in 1..10) {
                context.send("<red>Uso: /speed <1-10></red>")
                return@requirePlayer
            }

            val profile = userService.getProfile(player)
            // The argument becomes half of its tenth: 4 gives 0.4 and then 0.2, while 10 gives
            // 0.5, so coerceIn never clips within range.
            val speed = (speedArg / 10f)

            if (player.isFlying) {
                player.flySpeed = (speed * 0.5f).coerceIn(0f, 1f)
                // The profile value is the speed divided by 0.1, so a fly speed of 0.2 is stored
                // as 2.0.
                profile.flySpeed = player.flySpeed / 0.1f
                context.send("<#86EFAC>Velocidad de <yellow>vuelo</yellow> fijada en <white>$speedArg</white>.</#86EFAC>")
            } else {
                player.walkSpeed = (speed * 0.5f).coerceIn(0f, 1f)
                // Here the divisor is 0.2, so a walk speed of 0.2 is stored as 1.0.
                profile.walkSpeed = player.walkSpeed / 0.2f
                context.send("<#86EFAC>Velocidad de <yellow>caminata</yellow> fijada en <white>$speedArg</white>.</#86EFAC>")
            }

            userService.saveProfile(profile, true)
        }
    }
}
