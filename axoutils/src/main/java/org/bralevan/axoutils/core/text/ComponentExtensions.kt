/*
 * Extension functions let strings, command senders, players and item meta call the Text helper
 * directly instead of passing the receiver to it. Each one forwards to a single Text method and
 * keeps no state of its own. Components bound for string-based Bukkit setters are first turned
 * into legacy text through Text.toLegacy.
 */
package org.bralevan.axoutils.core.text

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.inventory.meta.ItemMeta

fun String.asComponent(vararg resolvers: TagResolver): Component =
    Text.parse(this, *resolvers)

fun List<String>.asComponents(vararg resolvers: TagResolver): List<Component> =
    Text.parseList(this, *resolvers)

fun CommandSender.sendMsg(message: String, vararg resolvers: TagResolver) =
    Text.send(this, message, *resolvers)

fun CommandSender.sendMsg(component: Component) =
    Text.send(this, component)

/**
 * An Audience that is also a CommandSender goes through Text.send; any other audience gets the
 * parsed component through its own sendMessage.
 */
fun Audience.sendMsg(message: String, vararg resolvers: TagResolver) {
    if (this is CommandSender) {
        Text.send(this, message, *resolvers)
    } else {
        sendMessage(Text.parse(message, *resolvers))
    }
}

fun Player.sendAction(message: String, vararg resolvers: TagResolver) =
    Text.sendActionBar(this, message, *resolvers)

fun Player.sendAction(component: Component) =
    Text.sendActionBar(this, component)

fun Player.sendCustomTitle(
    title: String,
    subtitle: String = "",
    fadeIn: Int = 10,
    stay: Int = 40,
    fadeOut: Int = 10
) {
    Text.sendTitle(this, title, subtitle, fadeIn, stay, fadeOut)
}

fun Player.setPlayerDisplayName(component: Component) {
    if (Text.isPaper()) {
        // Paper offers a Component-based displayName setter; use it when available,
        // otherwise fall back to the legacy string setter below.
        try {
            // getMethod throws if the runtime class has no public displayName(Component), and the
            // catch swallows that or any invoke failure.
            val method = javaClass.getMethod("displayName", Component::class.java)
            method.invoke(this, component)
            // Returning here stops the legacy setter below from overwriting the name just set.
            return
        } catch (_: Throwable) {
        }
    }

    displayName = Text.toLegacy(component)
}

fun ItemMeta.setCustomDisplayName(component: Component?) {
    // Null clears the display name instead of converting anything.
    if (component == null) {
        setDisplayName(null)
    } else {
        setDisplayName(Text.toLegacy(component))
    }
}

fun ItemMeta.setCustomLore(lines: List<Component>?) {
    if (lines == null) {
        lore = null
    } else {
        // Lines are converted one by one in order, so an empty list gives empty lore rather than
        // null.
        lore = lines.map { line -> Text.toLegacy(line) }
    }
}
