package org.bralevan.axoutils.modules.tabscoreboard

/**
 * UNKNOWN is what ScoreboardBackend.ownership returns unless a backend overrides it.
 */
enum class ScoreboardOwnership {
    /** The player has no scoreboard. */
    NONE,
    /** AxoUtils owns the current scoreboard. */
    OWNED,
    /** Another source owns the current scoreboard. */
    FOREIGN,
    /** Ownership could not be determined. */
    UNKNOWN,
}
