package org.bralevan.axoutils.core.menu

/**
 * Holds the YAML field names used when a consumer reads menu item data
 * from a configuration section. Consumers can instantiate this with the
 * key names that match their YAML schema. Defaults are provided.
 */
data class MenuItemFieldNames(
    /** YAML key for the item material, e.g. "material" */
    val material: String = "material",
    /** YAML key for the display name */
    val displayName: String = "display-name",
    /** YAML key for lore lines */
    val lore: String = "lore",
    /** YAML key for glow (boolean) */
    val glow: String = "glow",
    /** YAML key for hide tooltip (boolean) */
    val hideTooltip: String = "hide-tooltip",
    /** YAML key for skull owner (player name) */
    val skullOwner: String = "skull-owner",
    /** YAML key for custom model data */
    val customModelData: String = "custom-model-data"
) {
    companion object {
        /**
         * DEFAULT equals MenuItemFieldNames(). Both presets are shared instances; use copy to
         * change single keys, e.g. DEFAULT.copy(lore = "description") keeps the other six.
         */
        val DEFAULT = MenuItemFieldNames()

        /** Preset for AxoUtils-style YAMLs that use Spanish keys */
        val AXOUTILS_PANEL = MenuItemFieldNames(
            material = "icono",
            displayName = "nombre",
            lore = "detalle",
            glow = "brillo",
            hideTooltip = "ocultar-detalle",
            skullOwner = "propietario",
            customModelData = "modelo"
        )
    }
}
