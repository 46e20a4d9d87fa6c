/*
 * Handles the rtp command for players: with no argument, or "menu"/"gui", it may open a
 * YAML-defined menu; otherwise it resolves a target world by name or alias. It checks that world
 * against a whitelist or blacklist and reads per-world radius limits from modulos/rtp.yml before
 * passing the teleport to RtpService. Menu items run their configured actions, and every "[rtp]
 * <world>" action goes through the same world lookup, permission check and radius clamping at
 * click time.
 */
package org.bralevan.axoutils.modules.rtp

import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.config.localized
import org.bralevan.axoutils.core.menu.Menu
import org.bralevan.axoutils.core.menu.MenuItem
import org.bralevan.axoutils.core.menu.MenuYamlLoader
import org.bralevan.axoutils.core.text.Text
import org.bralevan.axoutils.core.text.sendMsg
import org.bukkit.Bukkit
import org.bukkit.World
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player
import org.bukkit.permissions.PermissionDefault

class RtpCommand(
    private val rtpService: RtpService,
    private val configManager: ConfigManager
) : BaseCommand(
    name = "rtp",
    permission = "axoutils.teleport.rtp",
    aliases = listOf("wild", "randomtp"),
    description = "@lang:command_descriptions.rtp_rtpmodule.m001",
    usage = "/rtp [mundo|menu]",
    defaultPermission = PermissionDefault.TRUE
) {
    /**
     * execute opens the menu only through this function. It defaults to openMenu, and because it
     * is internal and mutable, code in the same module can replace it.
     */
    internal var menuOpener: (Player, FileConfiguration) -> Unit = ::openMenu

    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val config = configManager.get("modulos/rtp.yml")
            val requested = context.args.firstOrNull()
            val isMenuRequest = requested != null && (requested.equals("menu", true) || requested.equals("gui", true))

            // With auto-open-gui missing or true, a bare /rtp opens the menu and never reaches
            // world selection; an explicit world argument always skips the menu.
            if (isMenuRequest || (requested == null && config.getBoolean("auto-open-gui", true))) {
                menuOpener(player, config)
                return@requirePlayer
            }

            val currentWorld = player.world
            val customWorlds = config.getConfigurationSection("worlds.custom-worlds")?.getKeys(false).orEmpty()
            val defaultWorld = config.getString("worlds.default-world").orEmpty().trim()
            // Without an argument, the player's current world is used if it has a custom-worlds
            // entry or no default-world is set. Example: a player in "world_nether" with
            // custom-worlds holding only "world" and default-world "world" is sent to "world".
            val requestedWorld = requested
                ?: if (customWorlds.any { it.equals(currentWorld.name, true) } || defaultWorld.isEmpty()) currentWorld.name else defaultWorld
            val target = findWorld(player, requestedWorld)

            if (target == null) {
                player.sendMsg(player.localized("localized.rtp_rtpmodule.m003", "arg0" to requestedWorld))
                return@requirePlayer
            }

            if (!isWorldAllowed(config, target.name)) {
                player.sendMsg(player.localized("localized.rtp_rtpmodule.m004", "arg0" to target.name))
                return@requirePlayer
            }

            val path = customWorldPath(config, target)
            // The clamps keep min at least 1 and max strictly above min. For example, min-radius 0
            // becomes 1, and max-radius 50 with min 100 becomes 101.
            val min = config.getInt("$path.min-radius", 100).coerceAtLeast(1)
            val max = config.getInt("$path.max-radius", 2500).coerceAtLeast(min + 1)
            rtpService.rtp(player, target, min, max)
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        // Only the first argument is completed, and the typed prefix is not used to filter
        // suggestions. A sender without a player gets only "menu" and "gui".
        if (context.args.size != 1) return emptyList()
        val config = configManager.get("modulos/rtp.yml")
        val worlds = context.player?.server?.worlds.orEmpty().map { it.name }.filter { isWorldAllowed(config, it) }
        return (listOf("menu", "gui") + worlds)
    }

    private fun openMenu(player: Player, rtpConfig: FileConfiguration) {
        val config = configManager.get("menus/rtp/rtp.yml")
        val placeholders = mapOf("%player%" to player.name)
        val menuSize = MenuYamlLoader.menuSize(config, 3)
        val menu = Menu(
            Text.parse(MenuYamlLoader.menuTitle(config, localized(null, "localized_extra.rtp_rtpmodule.m001"), placeholders)),
            menuSize
        )

        // An item with no [rtp] actions is always shown. One with [rtp] actions is hidden unless
        // at least one target resolves to an allowed world for the opening player.
        config.getConfigurationSection("items")?.getKeys(false)?.forEach { key ->
            val item = config.getConfigurationSection("items.$key") ?: return@forEach
            val immediateActions = item.getStringList("actions")
            val worldNames = immediateActions.mapNotNull(::rtpTargetName)
            // Skip items whose rtp targets are all missing or not allowed
            if (worldNames.isNotEmpty() && worldNames.none { targetName ->
                    val world = findWorld(player, targetName)
                    world != null && isWorldAllowed(rtpConfig, world.name)
                }
            ) return@forEach
            val itemStack = MenuYamlLoader.createItemStack(item, placeholders)
            MenuYamlLoader.itemSlots(item)
                .filter { it in 0 until menu.size }
                .forEach { slot ->
                    menu.setItem(slot, MenuItem(itemStack.clone()) { clicker, type ->
                        val actions = MenuYamlLoader.actionsForClick(item, type)
                        MenuYamlLoader.executeActions(clicker, actions, placeholders)
                        // Generic actions run first; [rtp] actions are then handled here. The
                        // world is looked up again for the clicking player, so "current" means the
                        // clicker's world at click time, while rtpConfig is the one captured when
                        // the menu opened.
                        actions.filterIsInstance<String>().forEach { action ->
                            val targetName = rtpTargetName(action) ?: return@forEach
                            val target = findWorld(clicker, targetName)
                            if (target == null) {
                                clicker.sendMsg(clicker.localized("localized.rtp_rtpmodule.m003", "arg0" to targetName))
                                return@forEach
                            }
                            if (!isWorldAllowed(rtpConfig, target.name)) {
                                clicker.sendMsg(clicker.localized("localized.rtp_rtpmodule.m004", "arg0" to target.name))
                                return@forEach
                            }
                            rtpService.rtp(clicker, target, minRadius(rtpConfig, target), maxRadius(rtpConfig, target))
                        }
                    })
                }
        }
        menu.open(player)
    }

    /**
     * Resolution order is: a blank name, "current" or "actual" gives the player's world; then an
     * exact Bukkit lookup; then a case-insensitive name match; then an environment alias. For
     * example, "the_end" with no world of that name gives the first loaded THE_END world, or null
     * if there is none.
     */
    private fun findWorld(player: Player, name: String): World? {
        val requested = name.trim()
        if (requested.isEmpty() || requested.equals("current", true) || requested.equals("actual", true)) return player.world

        Bukkit.getWorld(requested)?.let { return it }
        player.server.worlds.firstOrNull { it.name.equals(requested, true) }?.let { return it }

        val aliasEnvironment = when (requested.lowercase()) {
            "overworld", "world", "survival", "normal" -> World.Environment.NORMAL
            "nether", "world_nether" -> World.Environment.NETHER
            "end", "the_end", "world_the_end" -> World.Environment.THE_END
            else -> null
        } ?: return null

        // Only the overworld alias falls back to the first loaded world
        return player.server.worlds.firstOrNull { it.environment == aliasEnvironment }
            ?: if (aliasEnvironment == World.Environment.NORMAL) player.server.worlds.firstOrNull() else null
    }

    /**
     * "[RTP] world_nether" yields "world_nether", a bare "[rtp]" yields "current", and any other
     * action yields null. Text is taken after the first ']'.
     */
    private fun rtpTargetName(action: String): String? {
        val clean = action.trim()
        if (!clean.startsWith("[rtp]", true)) return null
        return clean.substringAfter(']').trim().ifEmpty { "current" }
    }

    /**
     * Names are compared case-insensitively. Only WHITELIST restricts to listed worlds, so an
     * empty whitelist allows nothing. Any other mode, missing or unknown, acts as a blacklist.
     */
    private fun isWorldAllowed(config: FileConfiguration, worldName: String): Boolean {
        val mode = config.getString("worlds.mode", "BLACKLIST").orEmpty().uppercase()
        val listed = config.getStringList("worlds.list").any { it.equals(worldName, true) }
        return when (mode) {
            "WHITELIST" -> listed
            "BLACKLIST" -> !listed
            else -> !listed
        }
    }

    /**
     * The key is chosen by an exact world-name match first, then an environment alias key.
     * Otherwise it falls back to the world's own name, whose path may not exist, in which case the
     * getInt defaults of 100 and 2500 apply. Example: a NETHER world "survival_nether" with only a
     * "nether" key gives "worlds.custom-worlds.nether".
     */
    private fun customWorldPath(config: FileConfiguration, world: World): String {
        val keys = config.getConfigurationSection("worlds.custom-worlds")?.getKeys(false).orEmpty()
        val configured = keys.firstOrNull { it.equals(world.name, true) }
            ?: when (world.environment) {
                World.Environment.NORMAL -> keys.firstOrNull { it.equals("world", true) || it.equals("overworld", true) }
                World.Environment.NETHER -> keys.firstOrNull { it.equals("world_nether", true) || it.equals("nether", true) }
                World.Environment.THE_END -> keys.firstOrNull { it.equals("world_the_end", true) || it.equals("the_end", true) || it.equals("end", true) }
                else -> null
            }
            ?: world.name
        return "worlds.custom-worlds.$configured"
    }

    private fun minRadius(config: FileConfiguration, world: World): Int =
        config.getInt("${customWorldPath(config, world)}.min-radius", 100).coerceAtLeast(1)

    /**
     * These use the same clamping as execute; max recomputes the clamped min so that max always
     * exceeds it.
     */
    private fun maxRadius(config: FileConfiguration, world: World): Int =
        config.getInt("${customWorldPath(config, world)}.max-radius", 2500).coerceAtLeast(minRadius(config, world) + 1)
}
