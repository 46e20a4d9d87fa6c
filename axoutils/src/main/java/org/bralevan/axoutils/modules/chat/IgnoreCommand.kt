/*
 * Toggles whether the calling player ignores another online player by adding or removing the
 * target's UUID in the caller's profile ignoredUsers collection. execute runs its checks in a
 * fixed order (argument present, target online, not self, target lacks the bypass permission,
 * profile found) and stops at the first failure, sending a message for each except the missing
 * profile. tabComplete suggests online player names for the single argument.
 */
package org.bralevan.axoutils.modules.chat

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.Bukkit
import org.bukkit.permissions.PermissionDefault

/**
 * Comando de usuario que permite a un jugador ignorar a otro, alternando su estado
 * en la lista de jugadores ignorados de su perfil.
 */
class IgnoreCommand(private val userService: UserService) : BaseCommand(
    name = "ignore",
    permission = "axoutils.chat.ignore",
    description = "Ignora o deja de ignorar a un jugador en el chat y mensajes privados",
    usage = "/ignore <jugador>",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        // The lambda receives the sender as a player; each return@requirePlayer leaves only this
        // block.
        context.requirePlayer { player ->
            val targetName = context.getArgOrNull(0)
            if (targetName == null) {
                context.send("<red>Uso: /ignore <jugador></red>")
                return@requirePlayer
            }
            
            // The lookup covers online players only, so an offline or unknown name gives null
            // here.
            val target = Bukkit.getPlayer(targetName)
            if (target == null) {
                context.send("<red>El jugador no está en línea o no existe.</red>")
                return@requirePlayer
            }

            // Players are compared by UUID, so typing one's own name in a different case is still
            // caught.
            if (target.uniqueId == player.uniqueId) {
                context.send("<red>No puedes ignorarte a ti mismo.</red>")
                return@requirePlayer
            }

            // The permission is checked on the target, not on the caller, so anyone holding the
            // bypass node is refused as a target.
            if (target.hasPermission("axoutils.admin.ignore.bypass")) {
                context.send("<red>No puedes ignorar a miembros del personal.</red>")
                return@requirePlayer
            }

            // This overload takes a UUID and may return null; a missing profile ends the command
            // without any message.
            val profile = userService.getProfile(player.uniqueId) ?: return@requirePlayer
            
            // Membership decides the direction: present means remove, absent means add, so running
            // the command twice with the same target restores the starting state.
            if (profile.ignoredUsers.contains(target.uniqueId)) {
                // Dejar de ignorar
                profile.ignoredUsers.remove(target.uniqueId)
                context.send("<green>Has dejado de ignorar a <yellow>${target.name}</yellow>.</green>")
            } else {
                // Ignorar
                profile.ignoredUsers.add(target.uniqueId)
                context.send("<yellow>Ahora estás ignorando a <gold>${target.name}</gold>. No verás sus mensajes.</yellow>")
            }
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        // Only the first argument gets suggestions; args ["st"] yield online names such as
        // "Steve", matched case-insensitively, and two or more args yield an empty list.
        if (context.args.size == 1) {
            return Bukkit.getOnlinePlayers()
                .map { it.name }
                .filter { it.startsWith(context.args[0], ignoreCase = true) }
        }
        return emptyList()
    }
}
