/*
 * Assembles the economy feature each time the module is enabled. When hookManager.isVault is true,
 * it publishes a VaultEconomyBridge over the shared EconomyService so other plugins can reach the
 * same balances. It then builds ItemWorthService, initializes it and hands it to SellService,
 * which is also registered as an event listener. Last, it registers the five economy commands, all
 * built on the same EconomyService and UserService instances.
 */
package org.bralevan.axoutils.modules.economy

import net.milkbowl.vault.economy.Economy
import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.hooks.HookManager
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.modules.economy.sell.ItemWorthService
import org.bralevan.axoutils.modules.economy.sell.SellCommand
import org.bralevan.axoutils.modules.economy.sell.SellService
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.ServicePriority

class EconomyModule(
    private val plugin: Plugin,
    private val configManager: ConfigManager,
    private val service: EconomyService,
    private val userService: UserService,
    private val hookManager: HookManager,
    private val commandRegistry: CommandRegistry
) : PluginModule(id = "economy", name = "Economía") {

    override fun onEnable() {
        // 1. Registrar Vault Hook si está presente
        if (hookManager.isVault) {
            val vaultBridge = VaultEconomyBridge(service)
            // ServicePriority.High makes this provider outrank any Economy provider registered at
            // a lower priority when another plugin asks the ServicesManager for one.
            Bukkit.getServicesManager().register(
                Economy::class.java,
                vaultBridge,
                plugin,
                ServicePriority.High
            )
            plugin.logger.info("Proveedor de Vault Economy registrado con éxito en Bukkit ServicesManager.")
        }

        // 2. Crear el servicio de ItemWorth y registrar el servicio de venta
        val itemWorthService = ItemWorthService(configManager)
        // initialize runs before the worth service is given to SellService, so sell logic never
        // receives an uninitialized instance.
        itemWorthService.initialize()

        val sellService = SellService(configManager, itemWorthService, service)
        // registerEvents takes a Listener, so SellService both answers events and backs
        // SellCommand below.
        Bukkit.getPluginManager().registerEvents(sellService, plugin)

        // 3. Registrar comandos del módulo
        registerCommand(commandRegistry, BalanceCommand(service))
        // PayCommand reads the payEnabled flag that PayToggleCommand flips, and both go through
        // this one userService.
        registerCommand(commandRegistry, PayCommand(service, userService))
        registerCommand(commandRegistry, PayToggleCommand(userService))
        registerCommand(commandRegistry, EcoCommand(service))
        registerCommand(commandRegistry, SellCommand(sellService))
    }
}
