/*
 * Turns strings that mix legacy color codes, hex colors and MiniMessage tags into Adventure
 * components, and sends them to players as chat, action bar or title. Text goes through parse in a
 * fixed order: convertLegacyToMiniMessage rewrites codes as tags and %prefix% as a <prefix> tag,
 * then stripItalicTags removes written italic tags, then MiniMessage parses with a prefix
 * placeholder, and finally withoutItalic turns italic off across the whole tree. The send helpers
 * that take strings parse them first and do nothing for a null target or empty text.
 */
package org.bralevan.axoutils.core.text

import java.time.Duration
import java.util.regex.Pattern

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import net.kyori.adventure.title.Title

import org.bralevan.axoutils.core.config.LanguageManager
import org.bukkit.entity.Player

/**
 * Small helper layer around MiniMessage and Adventure.
 *
 * Features:
 * - MiniMessage parser
 * - Legacy code to MiniMessage conversion
 * - Global %prefix% placeholder
 * - Italic normalization by default
 */
object Text {

    private val miniMessage: MiniMessage = MiniMessage.miniMessage()
    private val plainSerializer = PlainTextComponentSerializer.plainText()
    private val legacySerializer = LegacyComponentSerializer.legacySection()

    private val hexAmpPattern = Pattern.compile("&#([0-9a-fA-F]{6})")
    private val hexSecPattern = Pattern.compile("§#([0-9a-fA-F]{6})")
    /**
     * Matches the &x&R&R&G&G&B&B form: an x followed by six pairs, each a code character and one
     * hex digit.
     */
    private val hexSpigotPattern = Pattern.compile("[&§]x([&§][0-9a-fA-F]){6}")
    private val legacyPattern = Pattern.compile("[&§]([0-9a-fk-orA-FK-OR])")
    /**
     * Matches <italic>, <i>, closing tags, negated <!italic> and forms like <italic:false>,
     * allowing spaces and any letter case.
     */
    private val italicTagPattern = Regex(
        pattern = "<\\s*/?\\s*!?\\s*(?:italic|i)(?:\\s*:\\s*(?:true|false))?\\s*>",
        option = RegexOption.IGNORE_CASE
    )

    /**
     * Converts text into a formatted Component.
     *
     * Also converts legacy codes and injects the %prefix% placeholder.
     */
    fun parse(input: String?, vararg resolvers: TagResolver): Component {
        // Null and empty input both give an empty component, so the prefix lookup and parsing are
        // skipped.
        if (input.isNullOrEmpty()) return Component.empty()

        // Conversion runs first so %prefix% is already a <prefix> tag, and italic tags are removed
        // before MiniMessage could apply them.
        val converted = stripItalicTags(convertLegacyToMiniMessage(input))

        // This built-in prefix is used when there is no LanguageManager instance or its prefix is
        // null.
        val prefix = LanguageManager.instance?.prefix
            ?: "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>AxoUtils</bold></gradient> <dark_gray>»</dark_gray> "

        // Placeholder.parsed parses the prefix text itself as MiniMessage, so its gradient and
        // color tags take effect.
        val prefixResolver = Placeholder.parsed("prefix", prefix)
        val finalResolver = if (resolvers.isEmpty()) prefixResolver else TagResolver.resolver(TagResolver.resolver(*resolvers), prefixResolver)

        return withoutItalic(miniMessage.deserialize(converted, finalResolver))
    }

    fun parseList(lines: List<String>?, vararg resolvers: TagResolver): List<Component> {
        if (lines == null) return emptyList()
        return lines.map { parse(it, *resolvers) }
    }

    fun toPlain(component: Component?): String = component?.let(plainSerializer::serialize) ?: ""

    /**
     * Italic is cleared before serializing, so the legacy output carries no italic.
     */
    fun toLegacy(component: Component?): String =
        component?.let { legacySerializer.serialize(withoutItalic(it)) } ?: ""

    fun withoutItalic(component: Component): Component {
        // Recurses into every child; an empty child list is kept as the same instance so the
        // identity check below can reuse the component.
        val normalizedChildren = component.children()
            .let { children -> if (children.isEmpty()) children else children.map(::withoutItalic) }

        // A non-empty child list is always a new list, so a component with children is always
        // rebuilt; a leaf is only restyled.
        val normalizedParent = if (normalizedChildren === component.children()) {
            component
        } else {
            component.children(normalizedChildren)
        }

        // Sets italic explicitly to false, not unset, so inherited styling cannot switch it back
        // on.
        return normalizedParent.decoration(TextDecoration.ITALIC, false)
    }

    fun send(audience: Audience?, message: String?, vararg resolvers: TagResolver) {
        if (audience == null || message.isNullOrEmpty()) return
        audience.sendMessage(parse(message, *resolvers))
    }

    fun send(audience: Audience?, component: Component) {
        audience?.sendMessage(component)
    }

    fun sendActionBar(player: Player?, component: Component) {
        player?.sendActionBar(component)
    }

    /**
     * Paper exposes the Component-based `Player.displayName(Component)`; it is looked up once.
     */
    private val paper: Boolean by lazy {
        // getMethod throws when the method is missing, and runCatching turns that into false; the
        // lookup runs only on first access.
        runCatching { Player::class.java.getMethod("displayName", Component::class.java) }.isSuccess
    }

    fun isPaper(): Boolean = paper

    fun sendActionBar(player: Player?, message: String?, vararg resolvers: TagResolver) {
        if (player == null || message.isNullOrEmpty()) return
        player.sendActionBar(parse(message, *resolvers))
    }

    fun sendTitle(
        player: Player?,
        title: String?,
        subtitle: String?,
        fadeInTicks: Int = 10,
        stayTicks: Int = 40,
        fadeOutTicks: Int = 10
    ) {
        // A null player returns before any text is parsed.
        if (player == null) return

        val mainTitle = if (!title.isNullOrEmpty()) parse(title) else Component.empty()
        val sub = if (!subtitle.isNullOrEmpty()) parse(subtitle) else Component.empty()

        // One tick is 50 ms
        val times = Title.Times.times(
            Duration.ofMillis(fadeInTicks * 50L),
            Duration.ofMillis(stayTicks * 50L),
            Duration.ofMillis(fadeOutTicks * 50L)
        )

        // With the defaults of 10, 40 and 10 ticks, the title fades in over 0.5 s, stays 2 s and
        // fades out over 0.5 s.
        player.showTitle(Title.title(mainTitle, sub, times))
    }

    fun convertLegacyToMiniMessage(raw: String): String {
        var res = raw
        if (res.contains("%prefix%")) {
            res = res.replace("%prefix%", "<prefix>")
        }

        // The Spigot hex form must be handled before legacyPattern, which would otherwise read
        // each &a-style digit pair as a color code.
        var matcher = hexSpigotPattern.matcher(res)
        val sbSpigot = StringBuilder()
        while (matcher.find()) {
            val matched = matcher.group()
            // Example: &x&a&b&c&d&e&f drops & and § to give xabcdef, substring(1) gives abcdef,
            // and the replacement is <#abcdef>.
            val clean = matched.replace("&", "").replace("§", "").substring(1)
            matcher.appendReplacement(sbSpigot, "<#$clean>")
        }
        matcher.appendTail(sbSpigot)
        res = sbSpigot.toString()

        res = hexAmpPattern.matcher(res).replaceAll("<#$1>")
        res = hexSecPattern.matcher(res).replaceAll("<#$1>")

        matcher = legacyPattern.matcher(res)
        val sbLegacy = StringBuilder()
        while (matcher.find()) {
            // Lowercasing makes &C and &c produce the same tag.
            val code = matcher.group(1).lowercase()
            val tag = when (code[0]) {
                '0' -> "<black>"
                '1' -> "<dark_blue>"
                '2' -> "<dark_green>"
                '3' -> "<dark_aqua>"
                '4' -> "<dark_red>"
                '5' -> "<dark_purple>"
                '6' -> "<gold>"
                '7' -> "<gray>"
                '8' -> "<dark_gray>"
                '9' -> "<blue>"
                'a' -> "<green>"
                'b' -> "<aqua>"
                'c' -> "<red>"
                'd' -> "<light_purple>"
                'e' -> "<yellow>"
                'f' -> "<white>"
                'k' -> "<obfuscated>"
                'l' -> "<bold>"
                'm' -> "<strikethrough>"
                'n' -> "<underlined>"
                'o' -> ""
                'r' -> "<reset>"
                else -> ""
            }
            // Code o maps to an empty string, so a legacy italic code is dropped, in line with the
            // italic stripping.
            matcher.appendReplacement(sbLegacy, tag)
        }
        matcher.appendTail(sbLegacy)
        return sbLegacy.toString()
    }

    private fun stripItalicTags(input: String): String = italicTagPattern.replace(input, "")
}
