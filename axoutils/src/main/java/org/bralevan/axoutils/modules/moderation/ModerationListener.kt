/*
 * Enforces moderation state from ModerationService on Paper events. Banned players are refused at
 * pre-login, and muted players lose chat and private-message commands. Jailed players may use only
 * a few commands and cannot change position. Each handler asks the service on every event instead
 * of keeping its own copy of the state.
 */
package org.bralevan.axoutils.modules.moderation

import io.papermc.paper.event.player.AsyncChatEvent

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder

import org.bralevan.axoutils.core.text.sendMsg
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerPreLoginEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerMoveEvent

class ModerationListener(
    private val moderationService: ModerationService
) : Listener {
    /**
     * MiniMessage prefix, inserted through Placeholder.parsed so that its gradient and colour tags
     * are rendered inside each message.
     */
    private val prefix = "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>AxoUtils</bold></gradient> <dark_gray>»</dark_gray> "

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onPreLogin(event: AsyncPlayerPreLoginEvent) {
        val (isBanned, data) = moderationService.isBanned(event.uniqueId)
        if (isBanned && data != null) {
            val expiresAt = data.expiresAt
            // A positive expiresAt is taken as an epoch-millis expiry, and any other value is
            // shown as permanent. With 90,000 ms left, left is 90 and the text reads "1m 30s";
            // 7,200 s reads "120m 0s" because hours are not split out.
            val expireStr = if (expiresAt > 0) {
                val left = (expiresAt - System.currentTimeMillis()) / 1000
                "\nTiempo restante: ${left / 60}m ${left % 60}s"
            } else {
                "\nSanción permanente"
            }
            event.disallow(
                AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                Component.text("§cHas sido sancionado de este servidor.\n§7Razón: §f${data.reason}$expireStr")
            )
        }
    }

    /**
     * LOWEST priority cancels muted chat before later handlers see it, and ignoreCancelled skips
     * chat that is already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onChat(event: AsyncChatEvent) {
        val (isMuted, data) = moderationService.isMuted(event.player.uniqueId)
        if (isMuted && data != null) {
            event.isCancelled = true
            event.player.sendMsg(
                "<prefix><#F87171>Estás silenciado. Razón: <white>${data.reason}</white></#F87171>",
                Placeholder.parsed("prefix", prefix)
            )
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onCommand(event: PlayerCommandPreprocessEvent) {
        val player = event.player
        // The message is lowercased so "/MSG" and "/msg" pass through the same checks.
        val cmd = event.message.lowercase()

        // Comprobar Jail: si está encarcelado, bloquear todos los comandos excepto /msg, /r y /help
        if (moderationService.isJailed(player.uniqueId)) {
            // A jailed player may still use anything starting with "/msg" or "/help", and "/r"
            // alone or with arguments. Any other command is cancelled, and the return skips the
            // mute check.
            if (!cmd.startsWith("/msg") && cmd != "/r" && !cmd.startsWith("/r ") && !cmd.startsWith("/help")) {
                event.isCancelled = true
                player.sendMsg(
                    "<prefix><#F87171>No puedes usar comandos mientras estés en la cárcel.</#F87171>",
                    Placeholder.parsed("prefix", prefix)
                )
                return
            }
        }

        // Comprobar Mutes: bloquear mensajes privados (/msg, /tell, /w, /whisper, /r, /reply y axoutils:) si el jugador está silenciado
        val (isMuted, _) = moderationService.isMuted(player.uniqueId)
        if (isMuted) {
            // A trailing space is needed, so a bare "/r" is not matched here.
            val label = cmd.substringBefore(' ').removePrefix("/").removePrefix("axoutils:")
            if (cmd.contains(' ') && label in listOf("msg", "tell", "w", "whisper", "r", "reply")) {
                event.isCancelled = true
                player.sendMsg(
                    "<prefix><#F87171>No puedes enviar mensajes privados mientras estés silenciado.</#F87171>",
                    Placeholder.parsed("prefix", prefix)
                )
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onMove(event: PlayerMoveEvent) {
        val player = event.player
        // HIGHEST priority with ignoreCancelled lets other handlers run first. Cancelling the
        // event keeps the player at the from location.
        if (moderationService.isJailed(player.uniqueId)) {
            val from = event.from
            val to = event.to ?: return
            // Cancela cualquier cambio de posición mientras está encarcelado (girar la cabeza sigue libre)
            if (from.x != to.x || from.y != to.y || from.z != to.z) {
                event.isCancelled = true
            }
        }
    }
}
