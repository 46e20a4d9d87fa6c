/*
 * Implements the /axoutils administrative command, which dispatches on its first argument to
 * scoreboard preferences, a reload of the core, a module listing, version info or a legacy data
 * migration. The scoreboard subcommand has its own permission, and every other subcommand needs
 * the admin permission. A migration runs on an async task, then reloads config, language, teleport
 * and warp data on a sync task, and sends the report to the sender through the sender's scheduler.
 * Tab completion offers only the subcommands that the sender's permissions allow.
 */
package org.bralevan.axoutils.modules.system

import java.io.File
import org.bralevan.axoutils.core.command.BaseCommand
import org.bralevan.axoutils.core.command.CommandContext
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.config.LanguageManager
import org.bralevan.axoutils.core.database.StorageService
import org.bralevan.axoutils.core.migration.LegacyAxoCoreMigrator
import org.bralevan.axoutils.core.migration.MigrationReport
import org.bralevan.axoutils.core.module.ModuleManager
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.modules.tabscoreboard.TabScoreboardController
import org.bralevan.axoutils.modules.teleport.TeleportService
import org.bralevan.axoutils.modules.warp.WarpManager
import org.bukkit.plugin.Plugin

/**
 * Comando administrativo general /axoutils.
 * Permite recargar el core, listar módulos, consultar la versión, migrar datos legacy
 * y gestionar la preferencia de scoreboard del jugador.
 */
class AxoUtilsCommand(
    private val plugin: Plugin,
    private val configManager: ConfigManager,
    private val languageManager: LanguageManager,
    private val moduleManager: ModuleManager,
    private val storage: StorageService,
    private val teleportService: TeleportService,
    private val warpManager: WarpManager,
    private val scheduler: Scheduler,
    private val tabScoreboardController: TabScoreboardController
) : BaseCommand("axoutils", null, listOf("utils", "core"), "Comando principal de administración de AxoUtils") {

    private companion object {
        /**
         * Gates every subcommand except scoreboard, and is checked again in tabComplete so that
         * completions match what execute accepts.
         */
        const val ADMIN_PERMISSION = "axoutils.admin.command"
    }

    override fun execute(context: CommandContext) {
        val subCommand = context.getArgOrNull(0)?.lowercase()
        // Checked before the admin permission so that players with only the scoreboard toggle
        // permission can still use this subcommand.
        if (subCommand == "scoreboard") {
            executeScoreboard(context)
            return
        }
        if (!context.hasPermission(ADMIN_PERMISSION)) {
            context.sendLang("command.no-permission")
            return
        }

        // A missing first argument makes subCommand null, which matches no branch and falls
        // through to the usage message.
        when (subCommand) {
            "reload" -> {
                // The reloads run in sequence: config, then languages, then modules. If one
                // throws, the later ones and the success message are skipped.
                configManager.reloadAll()
                languageManager.initialize()
                moduleManager.reloadAll()
                context.send("<green>¡Configuraciones e idiomas de AxoUtils recargados con éxito!</green>")
            }
            "ver", "version" -> {
                context.send("<gradient:#A855F7:#38BDF8:#2DD4BF><b>AxoUtils</b></gradient> <gray>v${plugin.pluginMeta.version}</gray>")
                context.send("<gray>Desarrollado con arquitectura moderna y soporte Folia/Paper.</gray>")
            }
            "modules", "modulos" -> {
                context.send("<gradient:#A855F7:#38BDF8:#2DD4BF><b>Módulos de AxoUtils:</b></gradient>")
                moduleManager.getAllModules().forEach { mod ->
                    val status = if (mod.isEnabled) "<green>✔ Activo</green>" else "<red>✘ Inactivo</red>"
                    context.send(" <dark_gray>•</dark_gray> <gold>${mod.name}</gold> <gray>(${mod.id}):</gray> $status")
                }
            }
            "migrar", "migrate" -> {
                // The second argument must be "legacy" in any letter case. Anything else,
                // including a missing argument, only prints the usage.
                val subAction = context.getArgOrNull(1)?.lowercase()
                if (subAction != "legacy") {
                    context.send("<yellow>Uso: /axoutils migrate legacy [ruta/archivo]</yellow>")
                    return
                }

                // Argumento adicional opcional: el path como override.
                val customPath = if (context.args.size > 2) {
                    // Rejoins every argument after index 1 with spaces, so a path containing
                    // spaces survives argument splitting. For example, args [migrate, legacy, old,
                    // data/AxoCore] become "old data/AxoCore".
                    context.args.drop(2).joinToString(" ")
                } else null

                context.send("<yellow>Iniciando proceso de migración de AxoCore Legacy de forma asíncrona...</yellow>")

                // The migration runs off the main thread. Any exception is caught inside the task,
                // logged, and reported back to the sender instead of escaping the scheduler.
                scheduler.runAsync {
                    try {
                        val report = if (customPath != null) {
                            // A relative path is resolved against the process working directory,
                            // as java.io.File does. It is not resolved against the plugin folder.
                            val targetFileOrFolder = File(customPath)
                            LegacyAxoCoreMigrator.migrateFromExternal(targetFileOrFolder, storage, plugin.logger)
                        } else {
                            LegacyAxoCoreMigrator.migrateLocal(storage, plugin)
                        }

                        // Hands the finished report to a sync task, which reloads the services
                        // before the counts are shown.
                        reloadAfterMigration(context, report)
                    } catch (e: Exception) {
                        plugin.logger.severe("Error en migración legacy: ${e.message}")
                        // The error message is sent through the sender's scheduler because this
                        // code is still on the async thread.
                        sendOnSenderScheduler(context) {
                            context.send("<red>Error ejecutando la migración: ${e.message}</red>")
                        }
                    }
                }
            }
            else -> {
                context.send("<yellow>Uso: /axoutils <scoreboard|reload|modules|version|migrate></yellow>")
            }
        }
    }

    /**
     * Runs on the sync scheduler and reloads config, languages, teleport and warps so that the
     * migrated data is picked up. The report is sent only if all four reloads succeed. If any of
     * them throws, the sender gets a reload-failure message instead, even though the migration
     * itself completed.
     */
    private fun reloadAfterMigration(
        context: CommandContext,
        report: MigrationReport
    ) {
        scheduler.runSync {
            try {
                configManager.reloadAll()
                languageManager.initialize()
                teleportService.initialize()
                warpManager.reload()

                sendOnSenderScheduler(context) {
                    sendMigrationReport(context, report)
                }
            } catch (error: Exception) {
                plugin.logger.severe("La migración terminó, pero falló la recarga posterior: ${error.message}")
                sendOnSenderScheduler(context) {
                    context.send("<red>La migración terminó, pero no se pudieron recargar los datos: ${error.message}</red>")
                }
            }
        }
    }

    /**
     * Prints one line per counter in the MigrationReport. Spawn is a boolean shown as updated or
     * unchanged, and the warning section appears only when errors is non-empty.
     */
    private fun sendMigrationReport(
        context: CommandContext,
        report: MigrationReport
    ) {
        context.send("<gradient:#A855F7:#38BDF8:#2DD4BF><bold>Resultados de la Migración Legacy</bold></gradient>")
        context.send(" <dark_gray>•</dark_gray> <gray>Jugadores migrados:</gray> <green>${report.players}</green>")
        context.send(" <dark_gray>•</dark_gray> <gray>Casas (Homes):</gray> <green>${report.homes}</green>")
        context.send(" <dark_gray>•</dark_gray> <gray>Warps:</gray> <green>${report.warps}</green>")
        context.send(" <dark_gray>•</dark_gray> <gray>Kits convertidos:</gray> <green>${report.kits}</green>")
        context.send(" <dark_gray>•</dark_gray> <gray>Kits reclamados:</gray> <green>${report.kitsClaimed}</green>")
        context.send(" <dark_gray>•</dark_gray> <gray>Sanciones (Bans/Mutes):</gray> <green>${report.punishments}</green>")
        context.send(" <dark_gray>•</dark_gray> <gray>Cárceles:</gray> <green>${report.jails}</green>")
        context.send(" <dark_gray>•</dark_gray> <gray>Jugadores en cárcel:</gray> <green>${report.jailedPlayers}</green>")
        context.send(" <dark_gray>•</dark_gray> <gray>Bloqueos (/ignore):</gray> <green>${report.blocks}</green>")
        context.send(" <dark_gray>•</dark_gray> <gray>Cooldowns:</gray> <green>${report.cooldowns}</green>")
        context.send(" <dark_gray>•</dark_gray> <gray>Spawn:</gray> ${if (report.spawn) "<green>✔ Actualizado</green>" else "<gray>Sin cambios</gray>"}")
        context.send(" <dark_gray>•</dark_gray> <gray>Zonas AFK:</gray> <green>${report.afkZones}</green>")
        context.send(" <dark_gray>•</dark_gray> <gray>Configuraciones convertidas:</gray> <green>${report.configurations}</green>")
        context.send(" <dark_gray>•</dark_gray> <gray>Economía:</gray> <green>${report.economyEntries}</green>")
        context.send(" <dark_gray>•</dark_gray> <gray>Elementos omitidos:</gray> <yellow>${report.skipped}</yellow>")
        context.send(" <dark_gray>•</dark_gray> <gray>Total registros importados:</gray> <gold><bold>${report.totalRecords}</bold></gold>")

        if (report.errors.isNotEmpty()) {
            context.send("<red>Advertencias encontradas durante la migración:</red>")
            report.errors.forEach { warning ->
                context.send(" <dark_red>•</dark_red> <gray>$warning</gray>")
            }
        }
    }

    /**
     * Delegates to scheduler.runForSender with this command's sender. Every message sent from the
     * async and sync migration callbacks goes through it.
     */
    private fun sendOnSenderScheduler(context: CommandContext, action: () -> Unit) =
        scheduler.runForSender(context.sender, action)

    /**
     * Handles scoreboard subcommands under their own permission, separate from ADMIN_PERMISSION.
     */
    private fun executeScoreboard(context: CommandContext) {
        if (!context.hasPermission("axoutils.scoreboard.toggle")) {
            context.sendLang("command.no-permission")
            return
        }

        // The block runs only for a player sender.
        context.requirePlayer { player ->
            val action = context.getArgOrNull(1)?.lowercase()
            // Works out the new state, or returns early for status and unknown actions without
            // changing anything. For example, toggle on a player whose scoreboard is enabled
            // yields false.
            val enabled = when (action) {
                "estado", "status" -> {
                    val current = tabScoreboardController.isEnabled(player)
                    val label = if (current) "<green>activado</green>" else "<red>desactivado</red>"
                    context.send("<yellow>Tu scoreboard está $label.</yellow>")
                    context.send("<gray>${tabScoreboardController.runtimeStatus()}</gray>")
                    // Returns from the requirePlayer lambda only, which skips setEnabled and the
                    // confirmation below.
                    return@requirePlayer
                }
                "activar", "on" -> true
                "off", "desactivar" -> false
                "toggle", "alternar" -> !tabScoreboardController.isEnabled(player)
                else -> {
                    context.send("<yellow>Uso: /axoutils scoreboard <on|off|toggle|status></yellow>")
                    return@requirePlayer
                }
            }

            // Reached only for on, off and toggle and their aliases, with enabled already
            // resolved.
            tabScoreboardController.setEnabled(player, enabled)
            val label = if (enabled) "<green>activado</green>" else "<red>desactivado</red>"
            context.send("<yellow>Scoreboard $label. Tu preferencia ha sido guardada.</yellow>")
        }
    }

    /**
     * For the first argument, it builds the options the sender may use and keeps those starting
     * with the lowercased input. For example, "MO" becomes "mo" and matches "modules".
     */
    override fun tabComplete(context: CommandContext): List<String> {
        if (context.args.size == 1) {
            val q = context.args[0].lowercase()
            val options = buildList {
                if (context.hasPermission("axoutils.scoreboard.toggle")) add("scoreboard")
                if (context.hasPermission(ADMIN_PERMISSION)) addAll(listOf("reload", "modules", "version", "migrate"))
            }
            return options.filter { it.startsWith(q) }
        }
        // Second-argument completion for scoreboard shows only the English actions, although
        // execute also accepts the Spanish aliases.
        if (
            context.hasPermission("axoutils.scoreboard.toggle") &&
            context.args.size == 2 &&
            context.args[0].equals("scoreboard", ignoreCase = true)
        ) {
            val q = context.args[1].lowercase()
            return listOf("on", "off", "toggle", "status").filter { it.startsWith(q) }
        }
        // The migrate completion offers only "legacy". The optional path arguments that follow get
        // no suggestions.
        if (
            context.hasPermission(ADMIN_PERMISSION) &&
            context.args.size == 2 &&
            context.args[0].equals("migrate", ignoreCase = true)
        ) {
            val q = context.args[1].lowercase()
            return listOf("legacy").filter { it.startsWith(q) }
        }
        // Any other argument position or permission combination gets no suggestions.
        return emptyList()
    }
}
