/*
 * Handles the createkit command: a player supplies an id and optional cooldown, KitService builds
 * the kit from that player's inventory, and each KitCreateResult becomes a chat reply, with the
 * item editor opened only after a successful creation.
 */
package org.bralevan.axoutils.modules.kit

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext

class CreateKitCommand(
    private val service: KitService
) : BaseCommand(
    name = "createkit",
    permission = "axoutils.admin.kits",
    description = "Crea un kit desde el inventario actual"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val id = context.getArgOrNull(0)
            if (id == null) {
                context.send("<red>Uso: /createkit <id> [cooldown_segundos]</red>")
                return@requirePlayer
            }
            // When getLongOrNull returns null, as when no second argument is given, the cooldown
            // falls back to 0 seconds.
            val cooldown = context.getLongOrNull(1) ?: 0L

            when (val result = service.createKit(id, player, cooldown)) {
                is KitCreateResult.Created -> {
                    context.send("<green>Kit '<gold>${result.kit.id}</gold>' creado. Se abrió el editor.</green>")
                    // The editor opens on result.kit, the kit the service returned, and only after
                    // the confirmation message is sent.
                    service.openItemEditor(player, result.kit)
                }
                KitCreateResult.AlreadyExists -> context.send("<red>Ya existe un kit con ese id.</red>")
                KitCreateResult.EmptyInventory -> context.send("<red>Tu inventario está vacío.</red>")
                KitCreateResult.InvalidId -> context.send("<red>Id inválido: usa letras, números, _ o -.</red>")
            }
        }
    }
}
