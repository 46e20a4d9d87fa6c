/*
 * Wires the plugin's services and modules in a fixed order and tears them down again. enable
 * builds core infrastructure first (scheduler, configuration, language, storage, hooks, cooldowns,
 * commands), then shared player services, then the public API, and finally registers each feature
 * module with ModuleManager before enabling them together. Most services are stored in the
 * ServiceContainer as soon as they exist, which lets disable look up only what was actually
 * created and shut it down, even after a partial enable. Dependencies arrive through constructor
 * arguments, so each service must be built after everything it takes.
 */
package org.bralevan.axoutils

import org.bralevan.axoutils.api.AxoUtilsAPI
import org.bralevan.axoutils.api.AxoUtilsAPIImpl
import org.bralevan.axoutils.api.AxoUtilsProvider
import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.command.CooldownHandler
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.config.LanguageManager
import org.bralevan.axoutils.core.database.StorageService
import org.bralevan.axoutils.core.di.ServiceContainer
import org.bralevan.axoutils.core.hooks.AxoUtilsPapiExpansion
import org.bralevan.axoutils.core.hooks.HookManager
import org.bralevan.axoutils.core.menu.MenuListener
import org.bralevan.axoutils.core.migration.LegacyAxoCoreMigrator
import org.bralevan.axoutils.core.module.ModuleManager
import org.bralevan.axoutils.core.permission.PermissionRegistry
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.modules.afk.AfkModule
import org.bralevan.axoutils.modules.afkzone.AfkZoneModule
import org.bralevan.axoutils.modules.afkzone.AfkZoneService
import org.bralevan.axoutils.modules.announcement.AnnouncementModule
import org.bralevan.axoutils.modules.chat.ChatModule
import org.bralevan.axoutils.modules.death.DeathModule
import org.bralevan.axoutils.modules.death.DeathService
import org.bralevan.axoutils.modules.economy.EconomyModule
import org.bralevan.axoutils.modules.economy.EconomyService
import org.bralevan.axoutils.modules.home.HomeModule
import org.bralevan.axoutils.modules.home.HomeService
import org.bralevan.axoutils.modules.kit.KitModule
import org.bralevan.axoutils.modules.kit.KitService
import org.bralevan.axoutils.modules.kitsffa.KitLayoutService
import org.bralevan.axoutils.modules.kitsffa.KitsFfaModule
import org.bralevan.axoutils.modules.moderation.ModerationModule
import org.bralevan.axoutils.modules.protection.ProtectionModule
import org.bralevan.axoutils.modules.rtp.RtpModule
import org.bralevan.axoutils.modules.system.AxoUtilsCommand
import org.bralevan.axoutils.modules.tabscoreboard.TabScoreboardController
import org.bralevan.axoutils.modules.tabscoreboard.TabScoreboardModule
import org.bralevan.axoutils.modules.teleport.TeleportModule
import org.bralevan.axoutils.modules.teleport.TeleportService
import org.bralevan.axoutils.modules.trade.TradeModule
import org.bralevan.axoutils.modules.user.UserListener
import org.bralevan.axoutils.modules.user.UserService
import org.bralevan.axoutils.modules.utility.UtilityModule
import org.bralevan.axoutils.modules.vanish.VanishModule
import org.bralevan.axoutils.modules.vanish.VanishService
import org.bralevan.axoutils.modules.warp.WarpManager
import org.bralevan.axoutils.modules.warp.WarpModule
import org.bralevan.axoutils.modules.warp.WarpStorage
import org.bralevan.axoutils.modules.warp.gui.WarpAnvilInput
import org.bralevan.axoutils.modules.warp.gui.WarpMenuService
import org.bukkit.Bukkit

class CoreBootstrap(private val plugin: AxoUtils) {
    /**
     * Filled step by step during enable; disable reads it with getOrNull, so it copes with an
     * enable that stopped partway.
     */
    val services = ServiceContainer()

    fun enable() {
        // Created first because storage, teleports, warps, vanish and most modules take it as a
        // constructor argument.
        val scheduler = Scheduler.create(plugin)
        services.register(Scheduler::class, scheduler)
        // Runs before ConfigManager is created and initialized, so whatever it prepares in the
        // plugin's configuration is what the manager then loads.
        LegacyAxoCoreMigrator.prepareConfiguration(plugin)
        val configManager = ConfigManager(plugin).also { it.initialize() }
        services.register(ConfigManager::class, configManager)
        val languageManager = LanguageManager(plugin, configManager).also { it.initialize() }
        services.register(LanguageManager::class, languageManager)
        // Storage is initialized from the main config, so ConfigManager must already be
        // initialized at this point.
        val storage = StorageService(plugin, scheduler).also { it.initialize(configManager.getMain()) }
        services.register(StorageService::class, storage)
        val hookManager = HookManager(plugin).also { it.initialize() }
        services.register(HookManager::class, hookManager)
        val cooldowns = CooldownHandler(configManager)
        services.register(CooldownHandler::class, cooldowns)
        val commandRegistry = CommandRegistry(plugin, languageManager, cooldowns)
        services.register(CommandRegistry::class, commandRegistry)
        PermissionRegistry.register(plugin)
        // Menu events are handled for the whole plugin, regardless of which modules get enabled
        // later.
        Bukkit.getPluginManager().registerEvents(MenuListener(), plugin)

        val users = UserService(storage)
        services.register(UserService::class, users)
        val teleports = TeleportService(storage, scheduler, languageManager, configManager)
        services.register(TeleportService::class, teleports)
        // HomeService takes TeleportService, so teleports has to be built first.
        val homes = HomeService(storage, teleports, configManager, scheduler)
        services.register(HomeService::class, homes)
        // The listener only sees players who join from now on; the loop below covers those already
        // online, for example after a reload, who would otherwise have no preloaded homes or
        // loaded profile.
        Bukkit.getPluginManager().registerEvents(UserListener(users, homes, scheduler), plugin)
        // Preload homes and profiles for players that are already online
        Bukkit.getOnlinePlayers().forEach { homes.preloadHomes(it.uniqueId); users.loadProfile(it.uniqueId, it.name) }
        val economy = EconomyService(users)
        services.register(EconomyService::class, economy)
        val tabController = TabScoreboardController(users)
        services.register(TabScoreboardController::class, tabController)
        val kits = KitService(plugin, storage)
        services.register(KitService::class, kits)
        val afkZones = AfkZoneService(configManager, storage, scheduler, economy, languageManager)
        services.register(AfkZoneService::class, afkZones)
        val warpStorage = WarpStorage(plugin)
        val warpManager = WarpManager(plugin, warpStorage, scheduler)
        services.register(WarpManager::class, warpManager)
        // Set through a property rather than the constructor because WarpManager is created after
        // TeleportService, which HomeService already needed.
        teleports.warpManager = warpManager
        val warpAnvilInput = WarpAnvilInput(scheduler)
        // Registered here, so kit prompts work too when the warp module is off.
        Bukkit.getPluginManager().registerEvents(warpAnvilInput, plugin)
        val warpMenuService = WarpMenuService(warpManager, configManager, teleports)
        services.register(WarpMenuService::class, warpMenuService)
        // The API bundles the services built so far; it is published through AxoUtilsProvider and
        // also stored in the container, and disable withdraws it from the provider.
        val api = AxoUtilsAPIImpl(users, economy, homes, teleports, languageManager, afkZones, warpManager)
        AxoUtilsProvider.register(api)
        services.register(AxoUtilsAPI::class, api)
        // The PlaceholderAPI expansion is registered only when HookManager reports that plugin as
        // present, and it reads its values through the API object built just above.
        if (hookManager.isPlaceholderAPI) {
            AxoUtilsPapiExpansion(plugin, api).register()
            plugin.logger.info("Expansión PlaceholderAPI %axoutils_...% registrada correctamente.")
        }

        // Created after the shared services so each module can be handed them. The main command is
        // registered straight on the CommandRegistry rather than through a module, and it receives
        // this ModuleManager.
        val moduleManager = ModuleManager(plugin, configManager)
        services.register(ModuleManager::class, moduleManager)
        commandRegistry.register(
            AxoUtilsCommand(plugin, configManager, languageManager, moduleManager, storage, teleports, warpManager, scheduler, tabController)
        )

        moduleManager.register(TeleportModule(plugin, teleports, commandRegistry, scheduler))
        moduleManager.register(WarpModule(plugin, warpManager, teleports, warpMenuService, warpAnvilInput, commandRegistry, scheduler))
        moduleManager.register(HomeModule(homes, teleports, commandRegistry))
        moduleManager.register(EconomyModule(plugin, configManager, economy, users, hookManager, commandRegistry))
        moduleManager.register(KitModule(plugin, kits, warpAnvilInput, scheduler, commandRegistry))
        moduleManager.register(ChatModule(plugin, configManager, users, hookManager, scheduler, commandRegistry))
        moduleManager.register(ModerationModule(plugin, storage, commandRegistry))
        moduleManager.register(UtilityModule(plugin, configManager, users, commandRegistry))
        moduleManager.register(AfkModule(plugin, scheduler, economy, commandRegistry))
        moduleManager.register(AfkZoneModule(plugin, afkZones, teleports, scheduler, commandRegistry))
        moduleManager.register(RtpModule(scheduler, teleports, commandRegistry, configManager))
        moduleManager.register(AnnouncementModule(scheduler, configManager, users, commandRegistry))
        moduleManager.register(ProtectionModule(plugin, configManager))
        // VanishService is put in the container, while DeathService and KitLayoutService are only
        // passed to their modules and cannot be looked up from it.
        val vanishService = VanishService(plugin, scheduler)
        services.register(VanishService::class, vanishService)
        moduleManager.register(VanishModule(plugin, vanishService, commandRegistry))
        moduleManager.register(TradeModule(plugin, scheduler, commandRegistry))
        val deathService = DeathService(configManager, scheduler, teleports, languageManager, hookManager)
        moduleManager.register(DeathModule(plugin, deathService, scheduler))
        val kitLayouts = KitLayoutService(plugin, storage, configManager, kits, scheduler)
        moduleManager.register(KitsFfaModule(plugin, kitLayouts, scheduler, commandRegistry))
        moduleManager.register(
            TabScoreboardModule(plugin, configManager, hookManager, scheduler, economy, users, tabController)
        )
        // Modules are only registered above; none is enabled until this single call, which comes
        // after every registration.
        moduleManager.enableAll()
    }

    /**
     * Teardown runs roughly in reverse: modules stop first, then user data is saved, the API is
     * withdrawn and warps are shut down, and storage is shut down last so every earlier step still
     * has it available.
     */
    fun disable() {
        services.getOrNull(ModuleManager::class)?.disableAll()
        services.getOrNull(UserService::class)?.saveAll(false)
        AxoUtilsProvider.unregister()
        services.getOrNull(WarpManager::class)?.shutdown()
        services.getOrNull(StorageService::class)?.shutdown()
    }
}
