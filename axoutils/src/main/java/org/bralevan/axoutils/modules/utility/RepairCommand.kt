/*
 * Clears durability damage on the held item. With the "all" argument and the repair.all
 * permission, it instead clears damage on every damageable item in the inventory and reports how
 * many were fixed.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.Damageable

class RepairCommand : BaseCommand(
    name = "repair",
    permission = "axoutils.utility.repair",
    description = "Repara el ítem en tu mano o todo tu inventario",
    aliases = listOf("fix")
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val mode = context.getArgOrNull(0)?.lowercase()
            // Without the repair.all permission, "all" quietly falls back to repairing only the
            // held item.
            if (mode == "all" && player.hasPermission("axoutils.utility.repair.all")) {
                var count = 0
                // Empty slots come back as null and are skipped. The count includes only items
                // that had damage, so an undamaged inventory reports 0.
                player.inventory.contents.forEach { item ->
                    if (item != null && repairItem(item)) {
                        count++
                    }
                }
                context.send("<green>Se han reparado <gold>$count</gold> ítems de tu inventario.</green>")
            } else {
                val hand = player.inventory.itemInMainHand
                if (hand.type == Material.AIR || !repairItem(hand)) {
                    context.send("<red>El ítem en tu mano no puede ser reparado o ya está como nuevo.</red>")
                } else {
                    context.send("<green>¡Ítem reparado con éxito!</green>")
                }
            }
        }
    }

    /**
     * Returns true only for Damageable meta that has damage. The edited meta must be assigned
     * back, because itemMeta returns a copy.
     */
    private fun repairItem(item: ItemStack): Boolean {
        val meta = item.itemMeta
        if (meta is Damageable && meta.hasDamage()) {
            meta.damage = 0
            item.itemMeta = meta
            return true
        }
        return false
    }
}
