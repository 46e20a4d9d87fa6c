/*
 * Registers the AxoUtils permission nodes with the Bukkit plugin manager in two tiers: player
 * nodes grouped under axoutils.player and admin nodes grouped under axoutils.admin. Player nodes
 * default to TRUE, so every player holds them without a permissions plugin. A player node that
 * already exists has its default forced to TRUE. Admin nodes are created with default OP only when
 * missing. Every step looks the node up before adding it, so running register again updates the
 * existing nodes instead of adding them twice.
 */
package org.bralevan.axoutils.core.permission

import org.bukkit.Bukkit
import org.bukkit.permissions.Permission
import org.bukkit.permissions.PermissionDefault
import org.bukkit.plugin.Plugin

/**
 * This is a stateless singleton; every call reads and writes the plugin manager's registry
 * directly.
 */
object PermissionRegistry {

    fun register(plugin: Plugin) {
        val pm = Bukkit.getPluginManager()

        // 1. Registrar permisos básicos como hijos de axoutils.player
        val playerChildren = mapOf(
            "axoutils.teleport.spawn" to true,
            "axoutils.teleport.warp" to true,
            "axoutils.teleport.back" to true,
            "axoutils.teleport.tpa" to true,
            "axoutils.teleport.tpahere" to true,
            "axoutils.teleport.tpaccept" to true,
            "axoutils.teleport.tpdeny" to true,
            "axoutils.teleport.tptoggle" to true,
            "axoutils.teleport.rtp" to true,
            "axoutils.home.use" to true,
            "axoutils.home.set" to true,
            "axoutils.home.del" to true,
            "axoutils.home.edit" to true,
            "axoutils.economy.balance" to true,
            "axoutils.economy.pay" to true,
            "axoutils.economy.paytoggle" to true,
            "axoutils.economy.sell" to true,
            "axoutils.kit.use" to true,
            "axoutils.chat.msg" to true,
            "axoutils.chat.reply" to true,
            "axoutils.chat.toggle" to true,
            "axoutils.chat.msgtoggle" to true,
            "axoutils.chat.mentiontoggle" to true,
            "axoutils.announcement.toggle" to true,
            "axoutils.scoreboard.toggle" to true,
            "axoutils.afk.use" to true,
            "axoutils.utility.trash" to true,
            "axoutils.trade.use" to true,
            "axoutils.chat.ignore" to true,
            "axoutils.utility.suicide" to true,
            "axoutils.utility.near" to true
        )

        // Registrar cada permiso básico si no existe, o forzar su valor por defecto a TRUE
        playerChildren.keys.forEach { node ->
            var perm = pm.getPermission(node)
            // getPermission returns null for a node nobody has registered yet, such as one not
            // declared in plugin.yml.
            if (perm == null) {
                perm = Permission(node, "Permiso básico de AxoUtils", PermissionDefault.TRUE)
                pm.addPermission(perm)
            } else {
                // This overrides whatever default the node was given elsewhere, so a player node
                // declared with OP still ends up TRUE.
                perm.default = PermissionDefault.TRUE
            }
            // Recalculating pushes the changed default to permissibles that subscribe to default
            // permissions.
            pm.recalculatePermissionDefaults(perm)
        }

        // Registrar/actualizar axoutils.player
        var playerGroup = pm.getPermission("axoutils.player")
        if (playerGroup == null) {
            // Each child mapped to true means that holding axoutils.player grants that node as
            // well.
            playerGroup = Permission("axoutils.player", "Perfil de usuario común de AxoUtils", PermissionDefault.TRUE, playerChildren)
            pm.addPermission(playerGroup)
        } else {
            playerGroup.default = PermissionDefault.TRUE
            // The old children are cleared before the list is copied in, so a child dropped from
            // the list does not linger from an earlier registration.
            playerGroup.children.clear()
            playerGroup.children.putAll(playerChildren)
        }
        // This recalculation covers the group node itself. Each child was recalculated in the loop
        // above.
        pm.recalculatePermissionDefaults(playerGroup)

        // 2. Registrar permisos de administrador como hijos de axoutils.admin
        val adminChildren = mapOf(
            // Administración general
            "axoutils.admin.command" to true,
            "axoutils.admin.setspawn" to true,
            "axoutils.warps.admin" to true,
            "axoutils.admin.eco" to true,
            "axoutils.admin.socialspy" to true,
            "axoutils.admin.broadcast" to true,
            "axoutils.admin.afkzone" to true,
            "axoutils.admin.kits" to true,
            "axoutils.admin.tp" to true,
            "axoutils.admin.tphere" to true,
            "axoutils.admin.tpall" to true,
            "axoutils.admin.vanish" to true,
            "axoutils.admin.vanish.see" to true,
            "axoutils.admin.ignore.bypass" to true,

            "axoutils.home.admin" to true,
            "axoutils.utility.fly" to true,
            "axoutils.utility.god" to true,
            "axoutils.utility.heal" to true,
            "axoutils.utility.feed" to true,
            "axoutils.utility.speed" to true,
            "axoutils.utility.gamemode" to true,
            "axoutils.utility.gamemode.others" to true,
            "axoutils.utility.hat" to true,
            "axoutils.utility.clearinventory" to true,
            "axoutils.utility.clearinventory.others" to true,
            "axoutils.utility.invsee" to true,
            "axoutils.utility.enderchest" to true,
            "axoutils.utility.repair" to true,
            "axoutils.admin.killall" to true,
            "axoutils.utility.time" to true,
            "axoutils.utility.weather" to true,
            "axoutils.utility.nick" to true,
            "axoutils.utility.top" to true,
            "axoutils.utility.jump" to true,
            "axoutils.utility.craft" to true,
            "axoutils.utility.anvil" to true,
            "axoutils.utility.grindstone" to true,
            "axoutils.utility.stonecutter" to true,
            "axoutils.utility.loom" to true,
            "axoutils.utility.cartography" to true,
            "axoutils.utility.smithing" to true,
            "axoutils.moderation.ban" to true,
            "axoutils.moderation.tempban" to true,
            "axoutils.moderation.unban" to true,
            "axoutils.moderation.mute" to true,
            "axoutils.moderation.tempmute" to true,
            "axoutils.moderation.unmute" to true,
            "axoutils.moderation.jail" to true,
            "axoutils.moderation.unjail" to true
        )

        // Registrar hijos si no existen
        adminChildren.keys.forEach { node ->
            var perm = pm.getPermission(node)
            // Unlike the player nodes, an admin node that already exists keeps its current
            // default, even if it is TRUE.
            if (perm == null) {
                perm = Permission(node, "Permiso de administrador de AxoUtils", PermissionDefault.OP)
                pm.addPermission(perm)
            }
        }

        // Registrar/actualizar axoutils.admin
        var adminGroup = pm.getPermission("axoutils.admin")
        if (adminGroup == null) {
            adminGroup = Permission("axoutils.admin", "Perfil de administrador de AxoUtils", PermissionDefault.OP, adminChildren)
            pm.addPermission(adminGroup)
        } else {
            // Forcing OP keeps the admin group from being granted to everyone by default, even if
            // it was declared otherwise.
            adminGroup.default = PermissionDefault.OP
            // The same clear-then-copy step as for the player group, so the admin children exactly
            // match the list above.
            adminGroup.children.clear()
            adminGroup.children.putAll(adminChildren)
        }
        pm.recalculatePermissionDefaults(adminGroup)

        // The log message mentions only the player group, although the admin group is registered
        // by the time it runs.
        plugin.logger.info("Permisos básicos de AxoUtils registrados correctamente (axoutils.player = TRUE).")
    }
}
