package org.bralevan.axoutils.modules.warp

import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material

/**
 * Representa un warp guardado de forma persistente.
 * Incluye la configuración de su ícono en el menú GUI:
 * material del ícono, nombre personalizado, lore, slot y página individual.
 */
data class Warp(
    val name: String,
    var world: String,
    var x: Double,
    var y: Double,
    var z: Double,
    var yaw: Float,
    var pitch: Float,
    var icon: Material = Material.ENDER_PEARL,
    var displayName: String? = null,
    var lore: List<String> = emptyList(),
    var slot: Int = -1,
    var page: Int = 1,
    var permission: String? = null
) {
    /**
     * Crea un warp indicando el permiso y el material del ícono como String.
     * Si el material no se reconoce se usa ENDER_PEARL.
     */
    constructor(
        name: String,
        world: String,
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        permission: String? = null,
        iconMaterial: String? = null
    ) : this(
        name,
        world,
        x,
        y,
        z,
        yaw,
        pitch,
        iconMaterial?.let { Material.matchMaterial(it) } ?: Material.ENDER_PEARL,
        null,
        emptyList(),
        -1,
        1,
        permission
    )

    /**
     * Returns the enum constant name, such as "ENDER_PEARL", which the secondary constructor turns
     * back into the same material through matchMaterial.
     */
    fun getIconMaterial(): String = icon.name

    /**
     * A null, empty or whitespace-only permission makes the warp public.
     */
    fun isPublic(): Boolean = permission.isNullOrBlank()

    /**
     * Convierte este warp a una Location de Bukkit, si el mundo está cargado.
     */
    fun toLocation(): Location? {
        // Null when the world is not loaded. Callers must handle this rather than build a Location
        // with no world.
        val w = Bukkit.getWorld(world) ?: return null
        return Location(w, x, y, z, yaw, pitch)
    }

    /**
     * fromLocation stores "world" as the world name when the Location has no world.
     */
    companion object {
        /**
         * Crea un Warp a partir de una Location de Bukkit.
         */
        fun fromLocation(
            name: String,
            location: Location,
            icon: Material = Material.ENDER_PEARL,
            displayName: String? = null,
            lore: List<String> = emptyList(),
            slot: Int = -1,
            page: Int = 1,
            permission: String? = null
        ): Warp = Warp(
            name = name,
            world = location.world?.name ?: "world",
            x = location.x,
            y = location.y,
            z = location.z,
            yaw = location.yaw,
            pitch = location.pitch,
            icon = icon,
            displayName = displayName,
            lore = lore,
            slot = slot,
            page = page,
            permission = permission
        )
    }
}
