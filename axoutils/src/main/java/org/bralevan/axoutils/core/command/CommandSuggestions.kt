package org.bralevan.axoutils.core.command

import org.bukkit.Bukkit

/**
 * Reusable, null-safe [BaseCommand.tabComplete] helpers so commands keep their bodies static instead of
 * carrying `?:` / list-building boilerplate.
 *
 * Each returns the candidates that start with the typed argument, ignoring case. A helper returns
 * an empty list when the cursor isn't on the expected [argumentIndex], so it is safe to call from
 * any [BaseCommand.tabComplete] override regardless of which argument is being completed:
 *
 * ```
 * override fun tabComplete(context: CommandContext) = when {
 *     context.args.size == 1 -> CommandSuggestions.options(context, 0, listOf("tower", "arena"))
 *     else -> CommandSuggestions.onlinePlayers(context, 1)
 * }
 * ```
 */
object CommandSuggestions {

    /** Completes a fixed set of [candidates] for [argumentIndex]; empty for any other index. */
    fun options(context: CommandContext, argumentIndex: Int, candidates: Iterable<String>): List<String> {
        // argumentIndex is zero-based and matches only the argument being typed last. For example,
        // index 1 completes only when args.size is 2.
        if (context.args.size != argumentIndex + 1) return emptyList()
        return matching(context.args[argumentIndex], candidates)
    }

    /**
     * Completes the names of currently-online players for [argumentIndex]; empty for any other
     * index. The sender is excluded when [includeSender] is false.
     */
    fun onlinePlayers(context: CommandContext, argumentIndex: Int = 0, includeSender: Boolean = true): List<String> {
        if (context.args.size != argumentIndex + 1) return emptyList()
        // This is null for a non-player sender such as the console, so nobody is excluded in that
        // case.
        val senderId = context.player?.uniqueId
        val names = Bukkit.getOnlinePlayers()
            .asSequence()
            .filter { includeSender || it.uniqueId != senderId }
            .map { it.name }
            .sortedBy { it.lowercase() }
            .toList()
        return matching(context.args[argumentIndex], names)
    }

    /** Returns the distinct [candidates] starting with [query], ignoring case. */
    fun matching(query: String, candidates: Iterable<String>): List<String> =
        candidates.distinct().filter { it.startsWith(query, ignoreCase = true) }
}
