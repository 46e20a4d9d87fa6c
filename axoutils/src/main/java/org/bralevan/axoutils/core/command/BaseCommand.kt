package org.bralevan.axoutils.core.command

import org.bukkit.permissions.PermissionDefault

/**
 * Clase base para todos los comandos de AxoUtils.
 *
 * Simplifica la definición de comandos y centraliza permisos, uso y documentación.
 *
 * Ejemplo de uso:
 * ```
 * class HomeCommand : BaseCommand(
 *     name = "home",
 *     permission = "axoutils.home",
 *     aliases = listOf("homes"),
 *     description = "Navega a tu casa",
 *     usage = "/home [nombre]"
 * ) {
 *     override fun execute(context: CommandContext) {
 *         // Lógica aquí
 *     }
 * }
 * ```
 */
abstract class BaseCommand(
    val name: String,
    val permission: String? = null,
    val aliases: List<String> = emptyList(),
    val description: String = "",
    val usage: String = "/$name",
    val defaultPermission: PermissionDefault = PermissionDefault.OP
) {
    /**
     * Método principal que se ejecuta cuando se invoca el comando.
     * Debe implementarlo cada subclase.
     */
    abstract fun execute(context: CommandContext)

    /**
     * Autocompletado para tab. Por defecto retorna lista vacía.
     * Sobrescribir en subclases si se necesita autocompletado.
     */
    open fun tabComplete(context: CommandContext): List<String> = emptyList()
}
