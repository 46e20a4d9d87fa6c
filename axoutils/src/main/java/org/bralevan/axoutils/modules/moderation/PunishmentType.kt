/*
 * Lists the kinds of sanction a Punishment records, with timed ban and mute variants.
 */
package org.bralevan.axoutils.modules.moderation

enum class PunishmentType {
    BAN,
    TEMPBAN,
    MUTE,
    TEMPMUTE,
    KICK,
    WARN
}
