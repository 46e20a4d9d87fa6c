/*
 * Reads max health under either attribute name, and changes a player's game mode inside a block
 * scheduled for that player, then replies on the sender's scheduler only when the target is
 * someone else.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.core.config.localized
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bukkit.GameMode
import org.bukkit.attribute.Attribute
import org.bukkit.entity.Player

// Resolves the max-health attribute under either of its known names.
private val maxHealthAttribute: Attribute? by lazy {
    // If neither name resolves, the attribute stays null and every lookup falls back to 20.0.
    runCatching { Attribute.valueOf("MAX_HEALTH") }
        .recoverCatching { Attribute.valueOf("GENERIC_MAX_HEALTH") }
        .getOrNull()
}

internal fun Player.getMaxHealthCompat(): Double = maxHealthAttribute
    ?.let { attribute -> getAttribute(attribute)?.value }
    ?: 20.0

internal fun changeGameMode(
    scheduler: Scheduler,
    context: CommandContext,
    target: Player,
    mode: GameMode,
) {
    // This is compared before scheduling. When the context has no player, the comparison is false,
    // so the sender still gets a reply.
    val isSelf = target.uniqueId == context.player?.uniqueId
    scheduler.runAt(target) {
        target.gameMode = mode
        context.sendTo(target, localized(target, "localized_extra.utility_utilitycommands.m001", "arg0" to mode.name.lowercase()))
        if (!isSelf) {
            val targetName = target.name
            scheduler.runForSender(context.sender) {
                context.sendLocalized("localized.utility_utilitycommands.m001", "arg0" to targetName, "arg1" to mode.name)
            }
        }
    }
}
