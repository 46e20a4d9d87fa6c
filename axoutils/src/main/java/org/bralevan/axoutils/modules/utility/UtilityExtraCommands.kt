/*
 * Sends replies to the command sender from inside a block passed to scheduler.runForSender, either
 * as raw text or as a localized key with placeholders.
 */
package org.bralevan.axoutils.modules.utility

import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.core.scheduler.Scheduler

private fun safeReply(scheduler: Scheduler, context: CommandContext, message: String) {
    scheduler.runForSender(context.sender) { context.send(message) }
}

internal fun safeReplyLocalized(scheduler: Scheduler, context: CommandContext, key: String, vararg placeholders: Pair<String, Any?>) {
    scheduler.runForSender(context.sender) { context.sendLocalized(key, *placeholders) }
}
