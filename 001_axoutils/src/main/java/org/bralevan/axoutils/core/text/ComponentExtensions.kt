package org.bralevan.axoutils.core.text

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bukkit.entity.Player

// ====================================================================================================
// EXTENSIONES KOTLIN (COMPONENT / STRING / PLAYER)
// ====================================================================================================

// 1. String to Component (Permite usar en cualquier string: "<red>Hola</red>".asComponent())
fun String.asComponent(vararg resolvers: TagResolver): Component = Text.parse(this, *resolvers)

// 2. List<String> to List<Component>
fun List<String>.asComponents(vararg resolvers: TagResolver): List<Component> =
    Text.parseList(this, *resolvers)

// 3. Audience Extension (Envía a la consola del server o a un player)
//    Uso: server.sendMsg("...") o player.sendMsg("...")
fun Audience.sendMsg(message: String, vararg resolvers: TagResolver) {
    // Works for any Audience, so the console and players share one path. Resolvers are passed on
    // unchanged.
    Text.send(this, message, *resolvers)
}

// 4. Player Extensions (Sin adaptador manual)
// En Paper, Player ya es una Audience. Podemos llamar a los métodos de Text directamente.

/**
 * Envía un actionbar al jugador.
 */
fun Player.sendAction(message: String, vararg resolvers: TagResolver) {
    // 'this' es un Player, que ya es una Audience
    Text.sendActionBar(this, message, *resolvers)
}

/**
 * Envía un título y subtítulo al jugador.
 */
fun Player.sendCustomTitle(
    title: String,
    subtitle: String = "",
    fadeIn: Int = 10,
    stay: Int = 40,
    fadeOut: Int = 10
) {
    // The timing values go to Text.sendTitle unchanged. They are not converted or checked here.
    Text.sendTitle(this, title, subtitle, fadeIn, stay, fadeOut)
}
