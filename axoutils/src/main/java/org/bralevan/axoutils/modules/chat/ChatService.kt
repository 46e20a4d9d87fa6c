/*
 * Builds public chat lines and handles private messages between players, with every setting read
 * from modulos/chat.yml. formatChatMessage picks a format through resolveFormat and reduces the
 * player's text to plain text. It then escapes or strips markup according to color and MiniMessage
 * permissions, applies the given mentions transform and item display tags, fills placeholders, and
 * parses the result. handleMentions returns highlighted text and alerts mentioned players.
 * sendPrivateMessage runs the PM and ignore checks, delivers to both sides and to social spies,
 * and records each player in lastReply, which reply reads to route back through
 * sendPrivateMessage.
 */
package org.bralevan.axoutils.modules.chat

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.config.LanguageManager
import org.bralevan.axoutils.core.hooks.HookManager
import org.bralevan.axoutils.core.text.Text
import org.bralevan.axoutils.core.text.sendAction
import org.bralevan.axoutils.core.text.sendMsg
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.Bukkit
import org.bukkit.Sound
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player

class ChatService(
    private val configManager: ConfigManager,
    private val userService: UserService,
    private val hookManager: HookManager
) {

    /**
     * Maps a player to their last private-message partner, written for both sides only after a
     * message passes every check. Entries are overwritten, never removed, so reply must still
     * check that the partner is online.
     */
    private val lastReply = ConcurrentHashMap<UUID, UUID>()

    /**
     * Uses the built-in gradient prefix when LanguageManager has no instance.
     */
    fun getPrefix(): String =
        LanguageManager.instance?.prefix ?: "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>AxoUtils</bold></gradient> <dark_gray>»</dark_gray> "

    /**
     * Every setting in this class comes through here, so all keys are looked up in
     * modulos/chat.yml.
     */
    fun getConfig(): FileConfiguration {
        return configManager.get("modulos/chat.yml")
    }

    /**
     * Groups are checked from highest priority down, and the first match wins. For example, with
     * vip (priority 10) and default (0), a player whose primary group is default but who holds
     * axoutils.chat.group.vip gets vip's format, because vip is checked first.
     */
    fun resolveFormat(player: Player): String {
        val groupsSection = getConfig().getConfigurationSection("Chat.Groups") ?: getConfig().getConfigurationSection("chat.groups")
        if (groupsSection != null) {
            val primaryGroup = hookManager.getPrimaryGroup(player)?.lowercase()

            // Order groups by priority descending.
            // Each group, in that order, matches by primary group, explicit permission or the axoutils group permission.
            val configuredGroups = groupsSection.getKeys(false).mapNotNull { k ->
                // Read sub-section if present
                val sec = groupsSection.getConfigurationSection(k)
                // A child may be a section holding Format/format, or a plain string that is itself
                // the format. A group with no format at any of these spots is dropped by
                // mapNotNull.
                val format = sec?.getString("Format") ?: sec?.getString("format") ?: groupsSection.getString(k) ?: return@mapNotNull null
                // Plain-string groups get priority 0 and no permission. Kotlin's sort is stable,
                // so groups with equal priority keep the order that getKeys returns.
                val priority = sec?.getInt("priority", 0) ?: 0
                val permission = sec?.getString("permission")
                ConfiguredGroup(k.lowercase(), priority, permission, format)
            }.sortedByDescending { it.priority }

            for (group in configuredGroups) {
                // 1. Match by primary group from hooks
                if (primaryGroup != null && primaryGroup == group.key) {
                    return group.format
                }
                // 2. Match by explicit permission if defined
                if (group.permission != null && player.hasPermission(group.permission)) {
                    return group.format
                }
                // 3. Fallback to standard axoutils group permissions
                if (player.hasPermission("axoutils.chat.group.${group.key}")) {
                    return group.format
                }
            }
        }

        // Reached when no groups section exists or no group matched the player.
        return getConfig().getString("Chat.Format") ?: getConfig().getString("chat.format") ?: "%luckperms_prefix%  &7%player_name%: &r&7{message}"
    }

    /**
     * Chat formatting counts as on when the key is unset.
     */
    fun isChatFormattingEnabled(): Boolean = getConfig().getBoolean("Chat.enabled", true)

    /**
     * The incoming component is flattened to plain text, so any styling it already had is dropped.
     * By default mentions returns its input unchanged.
     */
    fun formatChatMessage(player: Player, originalMessage: Component, mentions: (String) -> String = { it }): Component {
        val format = resolveFormat(player)

        // Extract raw message string to process tags/colors
        val rawMessage = PlainTextComponentSerializer.plainText().serialize(originalMessage)

        val allowLegacyColors = getConfig().getBoolean("chat.allow-colors", true)
        val requireColorPerm = getConfig().getBoolean("chat.require-color-permission", true)
        val colorPermission = getConfig().getString("chat.color-permission", "axoutils.chat.color") ?: "axoutils.chat.color"

        val allowMiniMessage = getConfig().getBoolean("chat.allow-minimessage", true)
        val requireMiniPerm = getConfig().getBoolean("chat.require-minimessage-permission", true)
        val miniPermission = getConfig().getString("chat.minimessage-permission", "axoutils.chat.minimessage") ?: "axoutils.chat.minimessage"

        // A permission only counts when its feature is allowed. For example, with allow-colors
        // true, require-color-permission true and no axoutils.chat.color, hasColorPerm is false.
        val hasColorPerm = allowLegacyColors && (!requireColorPerm || player.hasPermission(colorPermission))
        val hasMiniPerm = allowMiniMessage && (!requireMiniPerm || player.hasPermission(miniPermission))

        var processedMsg = rawMessage
        // With both permissions the text is left as typed. With neither, "&cHi <red>" becomes "cHi
        // \<red>".
        if (!hasMiniPerm && hasColorPerm) {
            // Escape MiniMessage tags and the backslash (else "\\<" leaves a live tag) but leave legacy colors (&, §)
            processedMsg = processedMsg.replace("\\", "\\\\").replace("<", "\\<")
        } else if (!hasColorPerm && !hasMiniPerm) {
            // Strip legacy color characters and escape MiniMessage tags (and the backslash)
            processedMsg = processedMsg.replace("&", "").replace("§", "").replace("\\", "\\\\").replace("<", "\\<")
        } else if (!hasColorPerm) {
            // MiniMessage allowed but not legacy colors: strip them
            processedMsg = processedMsg.replace("&", "").replace("§", "")
        }

        // Highlight mentions (after escaping, so the highlight tags stay)
        processedMsg = mentions(processedMsg)

        // Replace item display tags if enabled
        processedMsg = handleDisplayTags(player, processedMsg)

        // Build final text string
        var finalLegacyOrMmMsg = format

        // Replace standard placeholders
        val playerDisplayNameSerialized = try {
            // Used in place of %player_displayname%. If MiniMessage serialization throws, the
            // legacy serialization is used instead.
            MiniMessage.miniMessage().serialize(player.displayName())
        } catch (e: Exception) {
            Text.toLegacy(player.displayName())
        }

        // These names and the hook placeholders are filled before the player's text is inserted,
        // so %...% that a player types is never expanded by hooks.
        finalLegacyOrMmMsg = finalLegacyOrMmMsg
            .replace("%player_displayname%", playerDisplayNameSerialized)
            .replace("%player_name%", player.name)
            .replace("%player%", player.name)

        // Set placeholders via hooks
        finalLegacyOrMmMsg = hookManager.setPlaceholders(player, finalLegacyOrMmMsg)

        // Replace "{message}" (or "%message%") with our processed user input
        finalLegacyOrMmMsg = if (finalLegacyOrMmMsg.contains("{message}")) {
            // Only one message token is replaced. If the format contains {message}, any %message%
            // in it stays literal.
            finalLegacyOrMmMsg.replace("{message}", processedMsg)
        } else {
            finalLegacyOrMmMsg.replace("%message%", processedMsg)
        }

        // Parse final string to Component
        return Text.parse(finalLegacyOrMmMsg)
    }

    /**
     * Default keys apply when item-keys is missing or empty. Example: holding 16 of an item,
     * "[item]" becomes "<gold>[x16 " plus the item's plain name plus "]</gold>".
     */
    private fun handleDisplayTags(player: Player, message: String): String {
        val showItem = getConfig().getBoolean("chat.display-tags.show-item", true)
        if (!showItem) return message

        val itemKeys = getConfig().getStringList("chat.display-tags.item-keys").ifEmpty {
            listOf("[i]", "[item]", "[objeto]")
        }

        var result = message
        for (key in itemKeys) {
            // Matching and replacing ignore case, so "[ITEM]" also matches. Every key uses the
            // main-hand stack, and air is shown as "Aire".
            if (result.contains(key, ignoreCase = true)) {
                val stack = player.inventory.itemInMainHand
                val itemName = if (stack.type.isAir) {
                    "Aire"
                } else {
                    // El nombre es texto plano (se renombra en el yunque): sus etiquetas no se aplican
                    Text.toPlain(stack.displayName()).replace("\\", "\\\\").replace("<", "\\<")
                }
                val amount = stack.amount

                val itemFormat = getConfig().getString("chat.display-tags.item-format", "<gold>[x%amount% %item%]</gold>")
                    ?: "<gold>[x%amount% %item%]</gold>"

                val replacement = itemFormat
                    .replace("%amount%", amount.toString())
                    .replace("%item%", itemName)

                // The replacement is inserted after the chat text was escaped, so the format's
                // tags stay live.
                result = result.replace(key, replacement, ignoreCase = true)
            }
        }
        return result
    }

    fun handleMentions(sender: Player, message: String): String {
        var parsedMessage = message
        Bukkit.getOnlinePlayers().forEach { target ->
            if (target.uniqueId == sender.uniqueId) return@forEach

            val targetName = target.name
            // The same whole-word regex decides and highlights; it also takes an @ already typed
            val regex = Regex("""(?i)@?\b${targetName}\b""")
            if (regex.containsMatchIn(parsedMessage)) {
                // Notify the target if mentions are enabled
                val targetProfile = userService.getProfile(target.uniqueId)
                if (targetProfile != null && targetProfile.mentionsEnabled) {
                    target.playSound(target.location, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f)
                    target.sendAction("<yellow>¡<gold>${sender.name}</gold> te ha mencionado en el chat!</yellow>")
                }

                // Highlight name in chat
                parsedMessage = regex.replace(parsedMessage, "<yellow><b>@${targetName}</b></yellow>")
            }
        }
        return parsedMessage
    }

    /**
     * Checks run in order: the target has PMs off (bypassed by axoutils.admin.msg), then the
     * target ignores the sender (bypassed by axoutils.admin.ignore.bypass), then the sender
     * ignores the target (no bypass). A null profile skips its check. The message is placed
     * unparsed, so its tags show as typed text.
     */
    fun sendPrivateMessage(sender: Player, target: Player, message: String) {
        val targetProfile = userService.getProfile(target.uniqueId)
        if (targetProfile != null && !targetProfile.pmEnabled && !sender.hasPermission("axoutils.admin.msg")) {
            sender.sendMsg("<prefix><#F87171><yellow>${target.name}</yellow> tiene desactivados los mensajes privados.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return
        }

        if (targetProfile != null && targetProfile.ignoredUsers.contains(sender.uniqueId) && !sender.hasPermission("axoutils.admin.ignore.bypass")) {
            sender.sendMsg("<prefix><#F87171><yellow>${target.name}</yellow> te tiene ignorado.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return
        }

        // Stops the sender from messaging someone they ignore, and points them to /ignore to undo
        // it.
        val senderProfile = userService.getProfile(sender.uniqueId)
        if (senderProfile != null && senderProfile.ignoredUsers.contains(target.uniqueId)) {
            sender.sendMsg("<prefix><#F87171>Tienes a <yellow>${target.name}</yellow> ignorado. Usa <yellow>/ignore ${target.name}</yellow> para des-ignorarlo.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return
        }

        // Register last reply for quick /reply support
        lastReply[sender.uniqueId] = target.uniqueId
        lastReply[target.uniqueId] = sender.uniqueId

        // Format standard msg (Out)
        sender.sendMsg("<dark_gray>[<gray>Tú -> <gold>${target.name}</gold></gray>]</dark_gray> <white><message></white>", Placeholder.unparsed("message", message))

        // Receive msg (In)
        target.sendMsg("<dark_gray>[<gold>${sender.name}</gold> <gray>-> Tú</gray>]</dark_gray> <white><message></white>", Placeholder.unparsed("message", message))

        // Notify SocialSpies
        Bukkit.getOnlinePlayers().forEach { spy ->
            if (spy.uniqueId == sender.uniqueId || spy.uniqueId == target.uniqueId) return@forEach
            // The sender and target were skipped above, so a spy never gets a second copy of their
            // own conversation.
            val spyProfile = userService.getProfile(spy.uniqueId)
            if (spyProfile != null && spyProfile.socialSpyEnabled) {
                spy.sendMsg("<dark_gray>[<red>Spy</red>] <gray>${sender.name} -> ${target.name}:</gray> <white><message></white>", Placeholder.unparsed("message", message))
            }
        }
    }

    /**
     * The partner comes from lastReply. Going through sendPrivateMessage re-runs every check and
     * refreshes lastReply for both players.
     */
    fun reply(sender: Player, message: String) {
        val lastTargetId = lastReply[sender.uniqueId]
        if (lastTargetId == null) {
            sender.sendMsg("<prefix><#F87171>No tienes a ningún jugador al cual responder.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return
        }

        val target = Bukkit.getPlayer(lastTargetId)
        if (target == null || !target.isOnline) {
            sender.sendMsg("<prefix><#F87171>El jugador al que intentas responder ya no está en línea.</#F87171>", Placeholder.parsed("prefix", getPrefix()))
            return
        }

        sendPrivateMessage(sender, target, message)
    }
}
