/*
 * Holds mutable counters and message lists that describe one migration run, and derives from them
 * a record total, a change check and a one-line summary.
 */
package org.bralevan.axoutils.core.migration

data class MigrationReport(
    var players: Int = 0,
    var homes: Int = 0,
    var warps: Int = 0,
    var kits: Int = 0,
    var kitsClaimed: Int = 0,
    var cooldowns: Int = 0,
    var punishments: Int = 0,
    var jails: Int = 0,
    var jailedPlayers: Int = 0,
    var blocks: Int = 0,
    var afkZones: Int = 0,
    var spawn: Boolean = false,
    var configurations: Int = 0,
    var languages: Int = 0,
    var economyEntries: Int = 0,
    var skipped: Int = 0,
    val skippedDetails: MutableList<String> = mutableListOf(),
    val errors: MutableList<String> = mutableListOf()
) {
    /**
     * Adds every per-record counter and counts spawn as one, but leaves out configurations,
     * languages, economyEntries and skipped; for example, players=3, homes=2 and spawn=true give
     * 6.
     */
    val totalRecords: Int
        get() = players + homes + warps + kits + kitsClaimed + cooldowns + punishments + jails + jailedPlayers + blocks + afkZones + if (spawn) 1 else 0

    /**
     * Skipped entries or errors alone never make this true; only a positive record total,
     * configuration, language or economy count does.
     */
    fun hasChanges(): Boolean =
        totalRecords > 0 || configurations > 0 || languages > 0 || economyEntries > 0

    /**
     * Lists only some counters; cooldowns, punishments and the rest appear only in the fields.
     */
    fun summary(): String =
        "jugadores=$players, homes=$homes, warps=$warps, kits=$kits, kits reclamados=$kitsClaimed, " +
            "configuraciones=$configurations, omitidos=$skipped, errores=${errors.size}"
}
