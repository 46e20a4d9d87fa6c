/*
 * Hook for resource pack plugins to add per-player MiniMessage tags and rewrite rendered
 * components; both defaults do nothing.
 */
package org.bralevan.axoutils.modules.tabscoreboard

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import org.bukkit.entity.Player

internal interface ResourcePackTextProvider {
    val name: String

    fun resolver(player: Player): TagResolver? = null

    fun postProcess(player: Player, component: Component): Component = component
}
