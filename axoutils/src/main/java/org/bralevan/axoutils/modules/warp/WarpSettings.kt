package org.bralevan.axoutils.modules.warp

/**
 * Ajustes generales de warps.yml (sección `settings`). Los valores por defecto son los mismos que
 * usa WarpStorage cuando falta una clave.
 */
data class WarpSettings(
    val permissionFormat: String = "axoutils.warp.%warp%",
    val menusEnabled: Boolean = true,
    val adminMenusEnabled: Boolean = true,
    val defaultRows: Int = 5,
    val warpSlots: List<Int> = (10..16) + (19..25) + (28..34),
    val fileWatcherEnabled: Boolean = true,
    val fileWatcherIntervalSeconds: Long = 2
)
