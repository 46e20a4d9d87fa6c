package org.bralevan.axoutils.core.migration

/** Contrato común para migradores de datos legacy. */
interface LegacyDataMigrator {
    /**
     * Identifies the migrator; this implementation returns a versioned name.
     */
    val id: String

    /** Indica si hay datos legacy que este migrador reconoce. */
    fun hasLegacyData(context: MigrationContext): Boolean

    /** Convierte los datos legacy reconocidos por este migrador. */
    fun migrate(context: MigrationContext)
}
