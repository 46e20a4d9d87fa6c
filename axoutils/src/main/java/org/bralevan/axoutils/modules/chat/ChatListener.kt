package org.bralevan.axoutils.modules.chat

import io.papermc.paper.event.player.AsyncChatEvent
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axoutils.core.text.sendMsg
import org.bralevan.axoutils.modules.chat.joins.JoinsService
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

/**
 * Listens for chat and join/quit events to apply custom formatting and logic.
 */
class ChatListener(
    private val chatService: ChatService,
    private val joinsService: JoinsService,
    private val userService: UserService
) : Listener {

    /**
     * Runs after lower-priority handlers and is skipped once the chat is cancelled, so the
     * renderer set below replaces any set earlier.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onChat(event: AsyncChatEvent) {
        val sender = event.player
        // A missing profile counts as chat enabled; only an explicit false blocks sending.
        val senderProfile = userService.getProfile(sender.uniqueId)

        // If sender has chat disabled, cancel the event immediately.
        if (senderProfile?.chatEnabled == false) {
            sender.sendMsg("<prefix><#F87171>Tienes el chat general desactivado. Usa <yellow>/chattoggle</yellow> para activarlo.</#F87171>", Placeholder.parsed("prefix", chatService.getPrefix()))
            event.isCancelled = true
            return
        }

        // Apply custom formatting if enabled
        if (chatService.isChatFormattingEnabled()) {
            // Formatted once, so mentioned players are pinged once; every viewer gets the same line.
            val formatted = chatService.formatChatMessage(sender, event.message()) { chatService.handleMentions(sender, it) }
            event.renderer { _, _, _, _ -> formatted }
        }

        // Remove viewers that have chat disabled or are ignoring the sender
        event.viewers().removeIf { audience ->
            if (audience is Player) {
                // Viewers without a profile always keep the message.
                val viewerProfile = userService.getProfile(audience.uniqueId)
                // Hide if they have chat disabled OR they are ignoring the sender
                viewerProfile?.let {
                    !it.chatEnabled || it.ignoredUsers.contains(sender.uniqueId)
                } ?: false
            } else {
                // Keep non-player audiences (like console)
                false
            }
        }
    }

    /**
     * With joins disabled, the vanilla join and quit messages are left untouched.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onPlayerJoin(event: PlayerJoinEvent) {
        if (joinsService.isEnabled()) {
            event.joinMessage(null) // Hide vanilla join message
            // hasPlayedBefore is still false during a player's first join event.
            val isFirstJoin = !event.player.hasPlayedBefore()
            joinsService.handleJoin(event.player, isFirstJoin)
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onPlayerQuit(event: PlayerQuitEvent) {
        if (joinsService.isEnabled()) {
            event.quitMessage(null) // Hide vanilla quit message
            joinsService.handleQuit(event.player)
        }
    }
}
