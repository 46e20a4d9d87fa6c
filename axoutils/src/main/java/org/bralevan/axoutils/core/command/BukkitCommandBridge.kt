package org.bralevan.axoutils.core.command

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder

import org.bralevan.axoutils.core.config.LanguageManager
import org.bukkit.command.Command
import org.bukkit.command.CommandSender

/**
 *  Adaptador genérico que convierte una implementación de [BaseCommand]
 *  en un comando Bukkit real.
 *
 *  @param base Comando del propio AxoUtils
 */
class BukkitCommandBridge(
    private val base: BaseCommand,
    private val languageManager: LanguageManager,
    private val cooldownHandler: CooldownHandler
) : Command(
    base.name,
    // "@lang:clave" toma la descripción del idioma.
    base.description.let { if (it.startsWith("@lang:")) languageManager.raw(it.removePrefix("@lang:")) else it },
    base.usage,
    base.aliases
) {

    /**
     * Maneja la ejecución del comando y traslada la orden Bukkit a un Contexto.
     *
     * @param sender     Fuente del comando.
     * @param commandLabel Etiqueta usada.
     * @param args       Argumentos usados.
     */
    override fun execute(sender: CommandSender, commandLabel: String, args: Array<out String>): Boolean {
        // The context is built first so that even the no-permission reply goes through
        // LanguageManager.
        val ctx = CommandContext(sender, commandLabel, args, languageManager)

        // Validación de permisos base del comando
        if (base.permission != null && !sender.hasPermission(base.permission)) {
            ctx.sendLang("command.no-permission")
            // Every path in execute returns true, whether the command was denied, on cooldown or
            // run normally.
            return true
        }

        // Cooldown (si aplica)
        val player = ctx.player
        // The cooldown check runs only when ctx.player is non-null and only after the permission
        // check. A sender without permission therefore sees the permission message, never the
        // cooldown one.
        if (player != null && cooldownHandler.isOnCooldown(player, base.name)) {
            val remaining = cooldownHandler.getRemainingSeconds(player, base.name)
            // The remaining seconds are inserted as the "time" placeholder in the localized
            // message.
            ctx.sendLang("command.cooldown", Placeholder.parsed("time", remaining.toString()))
            return true
        }

        base.execute(ctx)
        // Tras ejecutarse empieza la espera de modulos/cooldowns.yml (sin entrada = sin espera).
        if (player != null) cooldownHandler.setCooldown(player, base.name, cooldownHandler.configuredSeconds(base.name))
        return true
    }

    /**
     * Autocompletado.
     */
    override fun tabComplete(sender: CommandSender, alias: String, args: Array<out String>): List<String> {
        // The context is rebuilt on each request, with the alias typed used as the label.
        val ctx = CommandContext(sender, alias, args, languageManager)
        return base.tabComplete(ctx)
    }
}
