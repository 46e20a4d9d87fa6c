package org.bralevan.axoutils.modules.economy.sell

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class SellCommand(
    private val sellService: SellService
) : BaseCommand(
    name = "sell",
    permission = "axoutils.economy.sell",
    aliases = listOf("vender"),
    description = "Abre el menú de venta o vende el objeto en mano o todo el inventario",
    usage = "/sell [mano|todo]",
    defaultPermission = PermissionDefault.TRUE
) {

    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            // Sin argumento se abre el menú de depósito.
            when (context.getArgOrNull(0)?.lowercase()) {
                null -> sellService.openSellGui(player)
                "mano", "hand" -> sellService.sellHand(player)
                "todo", "all" -> sellService.sellAll(player)
                else -> context.send("<red>Uso: /sell [mano|todo]</red>")
            }
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        if (context.args.size != 1) return emptyList()
        val query = context.args[0].lowercase()
        // Only the Spanish words are suggested, although execute also accepts "hand" and "all".
        return listOf("mano", "todo").filter { it.startsWith(query) }
    }
}
