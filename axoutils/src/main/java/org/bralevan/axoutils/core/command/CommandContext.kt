package org.bralevan.axoutils.core.command

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bralevan.axoutils.core.config.LanguageManager
import org.bralevan.axoutils.core.config.localized
import org.bralevan.axoutils.core.text.sendMsg
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * Kontextinformation und Hilfsmethoden für einen Bukkit-Befehlsaufruf über die [BaseCommand]-Klasse.
 * Diese Klasse ist der primäre Weg, um mit dem Befehlssender und den Argumenten zu interagieren.
 *
 * @property sender Der [org.bukkit.command.CommandSender] (Player oder Console), der den Befehl ausgeführt hat.
 * @property label Der ursprüngliche Label/Alias des Befehls, den der Sender eingegeben hat.
 * @property args Die Argumente, die dem Hauptlabel folgen (als Array von Strings).
 * @property languageManager Der [LanguageManager] des Plugins, der zum Abrufen von Nachrichten verwendet wird.
 */
class CommandContext(
    val sender: CommandSender,
    val label: String,
    val args: Array<out String>,
    val languageManager: LanguageManager
) {
    /**
     * Prüft, ob der Sender des Befehls ein [Player] ist.
     */
    val isPlayer: Boolean = sender is Player

    /**
     * Den [Player], wenn der Sender ein Spieler ist, andernfalls `null`.
     * Verwenden Sie dies, um sicheren Zugriff auf Spielerspezifische Methoden zu erhalten.
     */
    val player: Player? = sender as? Player

    /**
     * Sendet eine Nachricht an den Sender des Befehls mit dem automatisch angehängten Plugin-Prefix.
     * Nutzt intern [sendMsg] für MiniMessage-Unterstützung.
     *
     * @param message Die zu sendende Nachricht (MiniMessage unterstützt).
     * @param resolvers Zusätzliche MiniMessage TagResolver.
     */
    fun send(message: String, vararg resolvers: TagResolver) {
        // The prefix is looked up on every call and parsed as MiniMessage, so tags inside the
        // prefix text are rendered too.
        val prefixResolver = Placeholder.parsed("prefix", languageManager.prefix)
        // Caller resolvers are combined with the prefix resolver; with no extra resolvers, only
        // the prefix placeholder is available.
        val finalResolvers = if (resolvers.isNotEmpty()) {
            TagResolver.resolver(prefixResolver, TagResolver.resolver(*resolvers))
        } else {
            prefixResolver
        }

        // Kein Prefix voranstellen, wenn er schon in der Nachricht steht
        // oder die Nachricht leer ist bzw. mit Leerzeichen, Umbruch oder <click beginnt
        val messageWithPrefix = if (
            !message.contains("<prefix>") && 
            !message.contains("%prefix%") && 
            !message.startsWith(" ") && 
            !message.startsWith("\n") && 
            !message.startsWith("<click") && 
            !message.isBlank()
        ) {
            "<prefix>$message"
        } else {
            // The message is left as is if it already names the prefix, is blank, or starts with a
            // space, a newline or a click tag. For example, "Done" becomes "<prefix>Done", while "
            // Done" stays unchanged.
            message
        }

        // The `<prefix>` tag is resolved here through finalResolvers, so it must be part of that
        // resolver set.
        sender.sendMsg(messageWithPrefix, finalResolvers)
    }

    /**
     * Sendet eine Nachricht an einen beliebigen [Audience] mit dem automatisch angehängten Plugin-Prefix.
     * Nutzt intern [sendMsg] für MiniMessage-Unterstützung.
     * Bei `null` wird nichts gemacht.
     *
     * @param target Das Ziel für die Nachricht.
     * @param message Die zu sendende Nachricht (MiniMessage unterstützt).
     * @param resolvers Zusätzliche MiniMessage TagResolver.
     */
    fun sendTo(target: Audience?, message: String, vararg resolvers: TagResolver) {
        // A null target sends nothing, and the prefix is never looked up.
        if (target == null) return

        val prefixResolver = Placeholder.parsed("prefix", languageManager.prefix)
        val finalResolvers = if (resolvers.isNotEmpty()) {
            TagResolver.resolver(prefixResolver, TagResolver.resolver(*resolvers))
        } else {
            prefixResolver
        }
        
        // Kein Prefix voranstellen, wenn er schon in der Nachricht steht
        // oder die Nachricht leer ist bzw. mit Leerzeichen, Umbruch oder <click beginnt
        val messageWithPrefix = if (
            !message.contains("<prefix>") && 
            !message.contains("%prefix%") && 
            !message.startsWith(" ") && 
            !message.startsWith("\n") && 
            !message.startsWith("<click") && 
            !message.isBlank()
        ) {
            "<prefix>$message"
        } else {
            message
        }

        // The prefix rules and resolver order are the same as in send, but the message goes to the
        // given audience instead of the sender.
        target.sendMsg(messageWithPrefix, finalResolvers)
    }

    /**
     * Sendet eine übersetzte Nachricht aus der Sprachdatei an den Sender des Befehls.
     *
     * @param key Der Schlüssel der Nachricht in der Sprachdatei.
     * @param resolvers Zusätzliche MiniMessage TagResolver.
     */
    fun sendLang(key: String, vararg resolvers: TagResolver) {
        // Language lookup, prefixing and formatting are left entirely to the LanguageManager; none
        // of the prefix rules in send apply here.
        languageManager.send(sender, key, *resolvers)
    }

    /**
     * Sendet den Text von [localized] (Platzhalter `<name>`) mit den Präfix-Regeln von [send].
     */
    fun sendLocalized(key: String, vararg placeholders: Pair<String, Any?>) =
        send(localized(sender, key, *placeholders))

    /**
     * Sendet eine übersetzte Nachricht aus der Sprachdatei an ein beliebiges Ziel.
     * Bei `null` wird nichts gemacht.
     *
     * @param target Das Ziel für die Nachricht.
     * @param key Der Schlüssel der Nachricht in der Sprachdatei.
     * @param resolvers Zusätzliche MiniMessage TagResolver.
     */
    fun sendLangTo(target: Audience?, key: String, vararg resolvers: TagResolver) {
        if (target == null) return
        // Nothing is sent for a null target.
        languageManager.send(target, key, *resolvers)
    }

    /**
     * Prüft, ob der Sender die angegebene Berechtigung besitzt.
     *
     * @param permission Der String der Berechtigung (z.B. "plugin.command.action").
     */
    fun hasPermission(permission: String): Boolean {
        return sender.hasPermission(permission)
    }

    /**
     * Führt den übergebenen Block nur aus, wenn der Sender ein [Player] ist.
     * Wenn der Sender kein Spieler ist, wird automatisch die Nachricht `command.player-only` gesendet.
     *
     * @param block Der Code, der ausgeführt werden soll, wenn der Sender ein Spieler ist.
     * @return `true`, wenn der Block ausgeführt wurde (Sender war Spieler), andernfalls `false`.
     */
    fun requirePlayer(block: (Player) -> Unit): Boolean {
        // The return inside let leaves requirePlayer itself, so the player-only message is reached
        // only when the sender is not a Player.
        player?.let {
            block(it)
            return true
        }
        // This is sent to the original sender, for example the console.
        sendLang("command.player-only")
        return false
    }

    /**
     * Führt den übergebenen Block nur aus, wenn der Sender die angegebene Berechtigung besitzt.
     * Wenn die Berechtigung fehlt, wird automatisch die Nachricht `command.no-permission` gesendet.
     *
     * @param permission Die zu prüfende Berechtigung.
     * @param block Der Code, der ausgeführt werden soll, wenn die Berechtigung vorhanden ist.
     * @return `true`, wenn der Block ausgeführt wurde (Berechtigung vorhanden), andernfalls `false`.
     */
    fun requirePermission(permission: String, block: () -> Unit): Boolean {
        // The no-permission message is sent only when the check fails; if block throws, the
        // exception propagates and nothing is sent.
        if (hasPermission(permission)) {
            block()
            return true
        }
        sendLang("command.no-permission")
        return false
    }

    // --- Argument Helfer ---

    /**
     * Ruft ein Argument an einem bestimmten Index ab, oder `null`, wenn es nicht existiert.
     * @param index Der 0-basierte Index des Arguments.
     */
    fun getArgOrNull(index: Int): String? = args.getOrNull(index)

    /**
     * Ruft ein Argument als [Double] an einem bestimmten Index ab, oder `null`, wenn es nicht existiert oder nicht konvertierbar ist.
     * @param index Der 0-basierte Index des Arguments.
     */
    fun getDoubleOrNull(index: Int): Double? = getArgOrNull(index)?.toDoubleOrNull()

    /**
     * Ruft ein Argument als [Int] an einem bestimmten Index ab, oder `null`, wenn es nicht existiert oder nicht konvertierbar ist.
     * @param index Der 0-basierte Index des Arguments.
     */
    fun getIntOrNull(index: Int): Int? = getArgOrNull(index)?.toIntOrNull()

    /**
     * Ruft ein Argument als [Long] an einem bestimmten Index ab, oder `null`, wenn es nicht existiert oder nicht konvertierbar ist.
     * @param index Der 0-basierte Index des Arguments.
     */
    fun getLongOrNull(index: Int): Long? = getArgOrNull(index)?.toLongOrNull()
}
