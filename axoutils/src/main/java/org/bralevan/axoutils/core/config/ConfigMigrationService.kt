/*
 * Migrates the plugin's YAML files from older flat or Spanish-keyed layouts to nested layouts:
 * four module files, warps.yml, and several menu files and folders. Each public method handles its
 * own file or folder. It loads the YAML, decides from key presence (and for the module files from
 * config-version) whether the file is legacy, and returns early if not. Otherwise it asks the
 * shared BackupManager for a backup, edits the loaded configuration in memory, saves it with
 * saveYamlAtomic and logs to the plugin logger. performAllMigrations is the single entry point
 * that runs every pass in turn.
 */
package org.bralevan.axoutils.core.config

import java.io.File
import org.bralevan.axoutils.core.migration.BackupManager
import org.bralevan.axoutils.core.migration.loadYaml
import org.bralevan.axoutils.core.migration.saveYamlAtomic
import org.bukkit.plugin.Plugin

/**
 * Centralised service responsible for comparing old YAML-based structures and files
 * with current version settings and safely migrating them.
 *
 * Diagnostic logs are written directly to the Bukkit console logger.
 */
class ConfigMigrationService(private val plugin: Plugin) {

    /**
     * One BackupManager built from the plugin and its logger is shared by every pass. Each pass
     * that rewrites a file calls backup on it before saveYamlAtomic, and files judged current are
     * never backed up.
     */
    private val backupManager = BackupManager(plugin, plugin.logger)

    /**
     * Runs every module and menu migration pass.
     */
    fun performAllMigrations() {
        // Module files are handled first, then menus. Each pass reads and writes a different path,
        // so in the code shown no pass depends on the output of another.
        migrateTeleportModule()
        migrateHomeModule()
        migrateEconomyModule()
        migrateKitsModule()
        migrateWarpsConfig()

        migrateResidencesMenus()
        migrateEconomyMenus()
        migrateKitsMenus()
        migrateWarpsMenus()
    }

    /**
     * Migrates modulos/teleport.yml from legacy flat keys to nested
     * config-version 2 YAML layout (spawn, warmup, requests, respawn-routing, etc).
     */
    fun migrateTeleportModule() {
        // Paths are resolved under the plugin's data folder. A missing file, or a directory at
        // that path, ends the pass quietly with nothing created.
        val teleportFile = File(plugin.dataFolder, "modulos/teleport.yml")
        if (!teleportFile.isFile) return

        val yamlConfig = loadYaml(teleportFile)
        
        // A file is legacy if any flat key is present or if config-version is below 2. getInt
        // returns 1 when config-version is absent, so a file with no version is always migrated.
        // For example, a file holding only warmup.seconds: 4 is rewritten with config-version 2
        // and warmup.seconds still 4.
        val isLegacy = yamlConfig.contains("teleport-countdown") ||
                yamlConfig.contains("cancel-teleport-when") ||
                yamlConfig.contains("teleport-request-cooldown") ||
                yamlConfig.contains("teleport-to-center") ||
                yamlConfig.contains("apply-immunity-after-teleport") ||
                yamlConfig.contains("teleport-to-spawn-on-first-join") ||
                yamlConfig.getInt("config-version", 1) < 2

        // A file already at config-version 2 with none of the flat keys is left unchanged and gets
        // no backup.
        if (!isLegacy) return

        // Backup legacy teleport.yml
        backupManager.backup(teleportFile)

        // Extract values from old keys
        val warmupSeconds = when {
            // Each setting prefers the legacy key when contains finds it, then the v2 key, then a
            // built-in default. So teleport-countdown.duration: 5 gives 5, an existing
            // warmup.seconds: 7 gives 7, and a file with neither gives 3.
            yamlConfig.contains("teleport-countdown.duration") -> yamlConfig.getInt("teleport-countdown.duration")
            else -> yamlConfig.getInt("warmup.seconds", 3)
        }
        val showProgress = when {
            yamlConfig.contains("teleport-countdown.repeat-message") -> yamlConfig.getBoolean("teleport-countdown.repeat-message")
            else -> yamlConfig.getBoolean("warmup.show-progress", true)
        }
        val centerPlayer = when {
            yamlConfig.contains("teleport-to-center") -> yamlConfig.getBoolean("teleport-to-center")
            else -> yamlConfig.getBoolean("warmup.center-player", true)
        }
        val invulnerability = when {
            yamlConfig.contains("apply-immunity-after-teleport") -> yamlConfig.getInt("apply-immunity-after-teleport")
            else -> yamlConfig.getInt("warmup.post-teleport-invulnerability-seconds", 3)
        }

        val cancelMove = when {
            yamlConfig.contains("cancel-teleport-when.move") -> yamlConfig.getBoolean("cancel-teleport-when.move")
            else -> yamlConfig.getBoolean("interruptions.cancel-on-move", true)
        }
        val cancelDamage = when {
            yamlConfig.contains("cancel-teleport-when.damage") -> yamlConfig.getBoolean("cancel-teleport-when.damage")
            else -> yamlConfig.getBoolean("interruptions.cancel-on-damage", true)
        }
        val cancelCommand = when {
            yamlConfig.contains("cancel-teleport-when.command") -> yamlConfig.getBoolean("cancel-teleport-when.command")
            else -> yamlConfig.getBoolean("interruptions.cancel-on-command", false)
        }
        val cancelInteract = when {
            yamlConfig.contains("cancel-teleport-when.interact") -> yamlConfig.getBoolean("cancel-teleport-when.interact")
            else -> yamlConfig.getBoolean("interruptions.cancel-on-interaction", false)
        }

        val requestExpireTime = when {
            yamlConfig.contains("teleport-request-expire-time") -> yamlConfig.getInt("teleport-request-expire-time")
            else -> yamlConfig.getInt("requests.expire-seconds", 60)
        }
        val requestCooldown = when {
            yamlConfig.contains("teleport-request-cooldown") -> yamlConfig.getInt("teleport-request-cooldown")
            else -> yamlConfig.getInt("requests.cooldown-seconds", 5)
        }
        val retainState = when {
            yamlConfig.contains("retain-request-state-on-logout") -> yamlConfig.getBoolean("retain-request-state-on-logout")
            else -> yamlConfig.getBoolean("requests.retain-on-logout", true)
        }
        // Here the nested getter supplies the default: the legacy request-sound value wins, else
        // the requests.notification-sound value, else the literal. A file with only
        // requests.notification-sound.volume: 0.5 therefore keeps 0.5.
        val soundEnabled = yamlConfig.getBoolean("request-sound.enabled", yamlConfig.getBoolean("requests.notification-sound.enabled", true))
        // getString is a platform-typed Java call, so the elvis keeps soundName a non-null Kotlin
        // String with the same fallback literal.
        val soundName = yamlConfig.getString("request-sound.sound", yamlConfig.getString("requests.notification-sound.name", "block.note_block.bell")) ?: "block.note_block.bell"
        val soundVol = yamlConfig.getDouble("request-sound.volume", yamlConfig.getDouble("requests.notification-sound.volume", 1.0))
        val soundPitch = yamlConfig.getDouble("request-sound.pitch", yamlConfig.getDouble("requests.notification-sound.pitch", 1.2))

        val spawnFirstJoin = when {
            yamlConfig.contains("teleport-to-spawn-on-first-join") -> yamlConfig.getBoolean("teleport-to-spawn-on-first-join")
            else -> yamlConfig.getBoolean("spawn-handling.teleport-on-first-join", true)
        }
        val spawnOnJoin = when {
            yamlConfig.contains("teleport-to-spawn-on-join") -> yamlConfig.getBoolean("teleport-to-spawn-on-join")
            else -> yamlConfig.getBoolean("spawn-handling.teleport-on-join", false)
        }
        val spawnOnDeath = when {
            yamlConfig.contains("teleport-to-spawn-on-death") -> yamlConfig.getBoolean("teleport-to-spawn-on-death")
            else -> yamlConfig.getBoolean("spawn-handling.teleport-on-death", true)
        }
        // getStringList gives an empty list for a missing key, so ifEmpty tries the legacy list,
        // then the v2 list, then four default group names. An explicitly empty list is treated
        // like a missing one and also ends at the defaults.
        val groupPriorities = yamlConfig.getStringList("spawn-group-priorities").ifEmpty {
            yamlConfig.getStringList("spawn-handling.group-priorities").ifEmpty { listOf("admin", "mod", "vip", "default") }
        }

        val routingMode = yamlConfig.getString("respawn-selector.mode", yamlConfig.getString("respawn-routing.mode", "AXOUTILS")) ?: "AXOUTILS"
        val openDelayTicks = yamlConfig.getInt("respawn-selector.open-delay-ticks", yamlConfig.getInt("respawn-routing.open-delay-ticks", 5))
        val externalCommand = yamlConfig.getString("respawn-selector.external-command", yamlConfig.getString("respawn-routing.external-command", "")) ?: ""
        // Legacy respawn-selector.wait-for-placeholder keys map onto
        // respawn-routing.placeholder-synchronization under new leaf names. ready-values becomes
        // expected-values and check-interval-ticks becomes polling-interval-ticks.
        val placeholderEnabled = yamlConfig.getBoolean("respawn-selector.wait-for-placeholder.enabled", yamlConfig.getBoolean("respawn-routing.placeholder-synchronization.enabled", false))
        val placeholderName = yamlConfig.getString("respawn-selector.wait-for-placeholder.placeholder", yamlConfig.getString("respawn-routing.placeholder-synchronization.placeholder", "")) ?: ""
        val expectedValues = yamlConfig.getStringList("respawn-selector.wait-for-placeholder.ready-values").ifEmpty {
            yamlConfig.getStringList("respawn-routing.placeholder-synchronization.expected-values").ifEmpty { listOf("true", "yes", "si", "verdadero", "ready", "listo", "preparado", "1") }
        }
        val pollingInterval = yamlConfig.getInt("respawn-selector.wait-for-placeholder.check-interval-ticks", yamlConfig.getInt("respawn-routing.placeholder-synchronization.polling-interval-ticks", 5))
        val timeoutTicks = yamlConfig.getInt("respawn-selector.wait-for-placeholder.timeout-ticks", yamlConfig.getInt("respawn-routing.placeholder-synchronization.timeout-ticks", 300))
        val openOnTimeout = yamlConfig.getBoolean("respawn-selector.wait-for-placeholder.open-on-timeout", yamlConfig.getBoolean("respawn-routing.placeholder-synchronization.open-on-timeout", true))

        // Build the modern structure
        // Every write below changes the loaded config directly. This is why all values are read first.
        yamlConfig["config-version"] = 2

        // Warmup
        yamlConfig["warmup.seconds"] = warmupSeconds
        yamlConfig["warmup.show-progress"] = showProgress
        yamlConfig["warmup.center-player"] = centerPlayer
        yamlConfig["warmup.post-teleport-invulnerability-seconds"] = invulnerability

        // Interruptions
        yamlConfig["interruptions.cancel-on-move"] = cancelMove
        yamlConfig["interruptions.cancel-on-damage"] = cancelDamage
        yamlConfig["interruptions.cancel-on-command"] = cancelCommand
        yamlConfig["interruptions.cancel-on-interaction"] = cancelInteract

        // Requests
        yamlConfig["requests.expire-seconds"] = requestExpireTime
        yamlConfig["requests.cooldown-seconds"] = requestCooldown
        yamlConfig["requests.retain-on-logout"] = retainState
        yamlConfig["requests.notification-sound.enabled"] = soundEnabled
        yamlConfig["requests.notification-sound.name"] = soundName
        yamlConfig["requests.notification-sound.volume"] = soundVol
        yamlConfig["requests.notification-sound.pitch"] = soundPitch

        // Spawn Handling
        yamlConfig["spawn-handling.teleport-on-first-join"] = spawnFirstJoin
        yamlConfig["spawn-handling.teleport-on-join"] = spawnOnJoin
        yamlConfig["spawn-handling.teleport-on-death"] = spawnOnDeath
        yamlConfig["spawn-handling.group-priorities"] = groupPriorities

        // Respawn Routing
        yamlConfig["respawn-routing.mode"] = routingMode
        yamlConfig["respawn-routing.open-delay-ticks"] = openDelayTicks
        yamlConfig["respawn-routing.external-command"] = externalCommand
        yamlConfig["respawn-routing.placeholder-synchronization.enabled"] = placeholderEnabled
        yamlConfig["respawn-routing.placeholder-synchronization.placeholder"] = placeholderName
        yamlConfig["respawn-routing.placeholder-synchronization.expected-values"] = expectedValues
        yamlConfig["respawn-routing.placeholder-synchronization.polling-interval-ticks"] = pollingInterval
        yamlConfig["respawn-routing.placeholder-synchronization.timeout-ticks"] = timeoutTicks
        yamlConfig["respawn-routing.placeholder-synchronization.open-on-timeout"] = openOnTimeout

        // Wipe old keys
        val legacyKeys = listOf(
            "teleport-countdown", "teleport-to-center", "apply-immunity-after-teleport",
            "cancel-teleport-when", "teleport-request-cooldown", "teleport-request-expire-time",
            "retain-request-state-on-logout", "request-sound", "teleport-to-spawn-on-first-join",
            "teleport-to-spawn-on-join", "teleport-to-spawn-on-death", "spawn-group-priorities",
            "respawn-selector"
        )
        // Setting a path to null removes it. Clearing a parent such as request-sound,
        // cancel-teleport-when or respawn-selector drops every child under it, so none of those
        // legacy subtrees survive beside the v2 sections.
        for (key in legacyKeys) {
            yamlConfig[key] = null
        }

        // Saving comes after the backup and after every listed legacy key is cleared, so the
        // written file holds each migrated setting only under its v2 path.
        saveYamlAtomic(teleportFile, yamlConfig)
        plugin.logger.info("[Migraci\u00f3n] modulos/teleport.yml migrado con \u00e9xito a la nueva arquitectura (v2).")
    }

    /**
     * Migrates modulos/home.yml to the nested quota/naming/travel layout.
     */
    fun migrateHomeModule() {
        // The home pass follows the same load, detect, back up, rewrite and save sequence as the
        // teleport pass, with the home-specific keys.
        val homeFile = File(plugin.dataFolder, "modulos/home.yml")
        if (!homeFile.isFile) return

        val yamlConfig = loadYaml(homeFile)
        
        // A single flat key such as disabled-worlds is enough to trigger the migration, as is a
        // missing or lower config-version.
        val isLegacy = yamlConfig.contains("max-homes") ||
                yamlConfig.contains("disabled-worlds") ||
                yamlConfig.contains("allow-home-names") ||
                yamlConfig.contains("name-validation-regex") ||
                yamlConfig.contains("max-home-name-length") ||
                yamlConfig.contains("teleport-delay") ||
                yamlConfig.getInt("config-version", 1) < 2

        if (!isLegacy) return

        backupManager.backup(homeFile)

        val defaultLimit = when {
            yamlConfig.contains("max-homes") -> yamlConfig.getInt("max-homes")
            else -> yamlConfig.getInt("quotas.default-limit", 3)
        }
        // The unlimited cap has no flat predecessor. It only carries over from
        // quotas.unlimited-permission-cap or is set to 100.
        val unlimitedCap = yamlConfig.getInt("quotas.unlimited-permission-cap", 100)

        val allowNames = when {
            yamlConfig.contains("allow-home-names") -> yamlConfig.getBoolean("allow-home-names")
            else -> yamlConfig.getBoolean("naming.allow-custom-names", true)
        }
        // The legacy regex outranks naming.pattern. The elvis in each branch keeps pattern
        // non-null, and the default accepts one or more letters, digits, underscores or hyphens.
        val pattern = when {
            yamlConfig.contains("name-validation-regex") -> yamlConfig.getString("name-validation-regex") ?: "^[A-Za-z0-9_-]+$"
            else -> yamlConfig.getString("naming.pattern", "^[A-Za-z0-9_-]+$") ?: "^[A-Za-z0-9_-]+$"
        }
        val maxLength = when {
            yamlConfig.contains("max-home-name-length") -> yamlConfig.getInt("max-home-name-length")
            else -> yamlConfig.getInt("naming.max-length", 16)
        }

        // An empty or missing disabled-worlds list falls through to
        // restrictions.blacklisted-worlds and then to the single default entry disabledworld.
        val blacklistedWorlds = yamlConfig.getStringList("disabled-worlds").ifEmpty {
            yamlConfig.getStringList("restrictions.blacklisted-worlds").ifEmpty { listOf("disabledworld") }
        }

        // The flat teleport-delay becomes travel.warmup-seconds, defaulting to 3 when neither key
        // exists.
        val warmupSeconds = when {
            yamlConfig.contains("teleport-delay") -> yamlConfig.getInt("teleport-delay")
            else -> yamlConfig.getInt("travel.warmup-seconds", 3)
        }

        yamlConfig["config-version"] = 2

        // Quotas
        yamlConfig["quotas.default-limit"] = defaultLimit
        yamlConfig["quotas.unlimited-permission-cap"] = unlimitedCap

        // Naming
        yamlConfig["naming.allow-custom-names"] = allowNames
        yamlConfig["naming.max-length"] = maxLength
        yamlConfig["naming.pattern"] = pattern

        // Restrictions
        yamlConfig["restrictions.blacklisted-worlds"] = blacklistedWorlds

        // Travel
        yamlConfig["travel.warmup-seconds"] = warmupSeconds

        // Only these six flat keys are removed. The quotas, naming, restrictions and travel
        // sections written above remain.
        val legacyKeys = listOf("max-homes", "disabled-worlds", "allow-home-names", "name-validation-regex", "max-home-name-length", "teleport-delay")
        for (key in legacyKeys) {
            yamlConfig[key] = null
        }

        saveYamlAtomic(homeFile, yamlConfig)
        plugin.logger.info("[Migraci\u00f3n] modulos/home.yml migrado con \u00e9xito a la nueva arquitectura (v2).")
    }

    /**
     * Migrates modulos/economy.yml currency/account/transfer settings to config-version 2.
     */
    fun migrateEconomyModule() {
        val economyFile = File(plugin.dataFolder, "modulos/economy.yml")
        if (!economyFile.isFile) return

        val yamlConfig = loadYaml(economyFile)
        
        // The presence of payments.confirm-enabled also marks the file as legacy, because the
        // payments section is read into transfers.confirmation and deleted below. number-format
        // and allow-format-short-in-command are not in this check, so they move only when another
        // trigger fires.
        val isLegacy = yamlConfig.contains("currency-name") ||
                yamlConfig.contains("currency-symbol") ||
                yamlConfig.contains("allow-decimals") ||
                yamlConfig.contains("fraction-digits") ||
                yamlConfig.contains("default-balance") ||
                yamlConfig.contains("min-balance") ||
                yamlConfig.contains("max-balance") ||
                yamlConfig.contains("min-pay-amount") ||
                yamlConfig.contains("max-pay-amount") ||
                yamlConfig.contains("allow-self-pay") ||
                yamlConfig.contains("allow-pay-self") ||
                yamlConfig.contains("format-short-suffix") ||
                yamlConfig.contains("payments.confirm-enabled") ||
                yamlConfig.getInt("config-version", 1) < 2

        if (!isLegacy) return

        backupManager.backup(economyFile)

        // Extract values from old keys
        val currencyName = yamlConfig.getString("currency-name", yamlConfig.getString("currency.name", "Monedas")) ?: "Monedas"
        val currencySymbol = yamlConfig.getString("currency-symbol", yamlConfig.getString("currency.symbol", "$")) ?: "$"
        // allow-decimals and fraction-digits move under currency.decimals, keeping their value
        // types (Boolean and Int).
        val allowDecimals = when {
            yamlConfig.contains("allow-decimals") -> yamlConfig.getBoolean("allow-decimals")
            else -> yamlConfig.getBoolean("currency.decimals.enabled", true)
        }
        val fractionDigits = when {
            yamlConfig.contains("fraction-digits") -> yamlConfig.getInt("fraction-digits")
            else -> yamlConfig.getInt("currency.decimals.fraction-digits", 2)
        }
        // A present number-format outranks currency.formatting.style. Both branches end in the
        // same FORMATTED fallback through the getString default and the elvis.
        val numberFormat = when {
            yamlConfig.contains("number-format") -> yamlConfig.getString("number-format", "FORMATTED") ?: "FORMATTED"
            else -> yamlConfig.getString("currency.formatting.style", "FORMATTED") ?: "FORMATTED"
        }
        // When both suffix lists are missing or empty, the built-in six-entry list is used.
        // Otherwise the first non-empty list is copied as is.
        val shortFormatSuffix = yamlConfig.getStringList("format-short-suffix").ifEmpty {
            yamlConfig.getStringList("currency.formatting.compact-suffixes").ifEmpty { listOf("", "k", "M", "B", "T", "Q") }
        }
        val allowFormatShort = when {
            yamlConfig.contains("allow-format-short-in-command") -> yamlConfig.getBoolean("allow-format-short-in-command")
            else -> yamlConfig.getBoolean("currency.formatting.allow-compact-in-commands", true)
        }

        // Balances are read as Double, so an integer such as default-balance: 100 is stored back
        // as 100.0 under accounts.starting-balance.
        val defaultBalance = when {
            yamlConfig.contains("default-balance") -> yamlConfig.getDouble("default-balance")
            else -> yamlConfig.getDouble("accounts.starting-balance", 0.0)
        }
        val minBalance = when {
            yamlConfig.contains("min-balance") -> yamlConfig.getDouble("min-balance")
            else -> yamlConfig.getDouble("accounts.limits.minimum-balance", 0.0)
        }
        val maxBalance = when {
            yamlConfig.contains("max-balance") -> yamlConfig.getDouble("max-balance")
            else -> yamlConfig.getDouble("accounts.limits.maximum-balance", 1000000000.0)
        }

        // Two legacy spellings exist, and allow-self-pay is checked first. A file with
        // allow-self-pay: false and allow-pay-self: true ends with transfers.allow-self-transfer
        // false.
        val allowSelfPay = when {
            yamlConfig.contains("allow-self-pay") -> yamlConfig.getBoolean("allow-self-pay")
            yamlConfig.contains("allow-pay-self") -> yamlConfig.getBoolean("allow-pay-self")
            else -> yamlConfig.getBoolean("transfers.allow-self-transfer", false)
        }
        val minPayAmount = when {
            yamlConfig.contains("min-pay-amount") -> yamlConfig.getDouble("min-pay-amount")
            else -> yamlConfig.getDouble("transfers.amount-limits.minimum", 1.0)
        }
        val maxPayAmount = when {
            yamlConfig.contains("max-pay-amount") -> yamlConfig.getDouble("max-pay-amount")
            else -> yamlConfig.getDouble("transfers.amount-limits.maximum", 1000000.0)
        }

        // payments.confirm-* values override transfers.confirmation values. With neither present,
        // prompts are enabled with a 0.0 threshold.
        val confirmEnabled = yamlConfig.getBoolean("payments.confirm-enabled", yamlConfig.getBoolean("transfers.confirmation.prompt-enabled", true))
        val confirmMinAmount = yamlConfig.getDouble("payments.confirm-min-amount", yamlConfig.getDouble("transfers.confirmation.minimum-amount-threshold", 0.0))

        // Construct parsed structure
        yamlConfig["config-version"] = 2

        // Currency
        yamlConfig["currency.name"] = currencyName
        yamlConfig["currency.symbol"] = currencySymbol
        yamlConfig["currency.decimals.enabled"] = allowDecimals
        yamlConfig["currency.decimals.fraction-digits"] = fractionDigits
        yamlConfig["currency.formatting.style"] = numberFormat
        yamlConfig["currency.formatting.compact-suffixes"] = shortFormatSuffix
        yamlConfig["currency.formatting.allow-compact-in-commands"] = allowFormatShort

        // Accounts
        yamlConfig["accounts.starting-balance"] = defaultBalance
        yamlConfig["accounts.limits.minimum-balance"] = minBalance
        yamlConfig["accounts.limits.maximum-balance"] = maxBalance

        // Transfers
        yamlConfig["transfers.allow-self-transfer"] = allowSelfPay
        yamlConfig["transfers.amount-limits.minimum"] = minPayAmount
        yamlConfig["transfers.amount-limits.maximum"] = maxPayAmount

        // Transfer payment confirmation
        yamlConfig["transfers.confirmation.prompt-enabled"] = confirmEnabled
        yamlConfig["transfers.confirmation.minimum-amount-threshold"] = confirmMinAmount

        // Remove old style keys
        val legacyKeys = listOf(
            "currency-name", "currency-symbol", "allow-decimals", "fraction-digits",
            "number-format", "format-short-suffix", "allow-format-short-in-command",
            "default-balance", "min-balance", "max-balance", "min-pay-amount",
            "max-pay-amount", "allow-self-pay", "allow-pay-self", "payments"
        )
        // Removing payments drops confirm-enabled, confirm-min-amount and any other child of that
        // section together. Both self-pay spellings are cleared even if only one was present.
        for (key in legacyKeys) {
            yamlConfig[key] = null
        }

        saveYamlAtomic(economyFile, yamlConfig)
        plugin.logger.info("[Migraci\u00f3n] modulos/economy.yml migrado con \u00e9xito a la nueva arquitectura (v2).")
    }

    /**
     * Migrates modulos/kits.yml first-join, inventory, and navigation keys to v2.
     */
    fun migrateKitsModule() {
        val kitsFile = File(plugin.dataFolder, "modulos/kits.yml")
        if (!kitsFile.isFile) return

        val yamlConfig = loadYaml(kitsFile)
        
        // Either spelling of the default menu key, or either spelling of the auto-add key,
        // triggers migration, as does a config-version below 2.
        val isLegacy = yamlConfig.contains("first-join-kit") ||
                yamlConfig.contains("drop-items-when-full") ||
                yamlConfig.contains("default-menu") ||
                yamlConfig.contains("default-kit-menu") ||
                yamlConfig.contains("auto-add-created-to-menu") ||
                yamlConfig.contains("auto-bind-quick-actions") ||
                yamlConfig.getInt("config-version", 1) < 2

        if (!isLegacy) return

        backupManager.backup(kitsFile)

        // Both branches fall back to an empty string, so firstJoinKit is never null when it is
        // written to first-join.kit-name.
        val firstJoinKit = when {
            yamlConfig.contains("first-join-kit") -> yamlConfig.getString("first-join-kit", "") ?: ""
            else -> yamlConfig.getString("first-join.kit-name", "") ?: ""
        }
        val dropWhenFull = when {
            yamlConfig.contains("drop-items-when-full") -> yamlConfig.getBoolean("drop-items-when-full")
            else -> yamlConfig.getBoolean("inventory.drop-excess-items-on-ground", false)
        }
        // default-menu outranks default-kit-menu, which outranks navigation.default-menu-id. All
        // three fall back to main.
        val defaultMenu = when {
            yamlConfig.contains("default-menu") -> yamlConfig.getString("default-menu", "main") ?: "main"
            yamlConfig.contains("default-kit-menu") -> yamlConfig.getString("default-kit-menu", "main") ?: "main"
            else -> yamlConfig.getString("navigation.default-menu-id", "main") ?: "main"
        }
        // Same precedence pattern: auto-add-created-to-menu beats auto-bind-quick-actions, which
        // beats the nested key, and the default is true.
        val autoAddCreated = when {
            yamlConfig.contains("auto-add-created-to-menu") -> yamlConfig.getBoolean("auto-add-created-to-menu")
            yamlConfig.contains("auto-bind-quick-actions") -> yamlConfig.getBoolean("auto-bind-quick-actions")
            else -> yamlConfig.getBoolean("navigation.management.auto-bind-new-kits-to-menu", true)
        }

        yamlConfig["config-version"] = 2
        yamlConfig["first-join.kit-name"] = firstJoinKit
        yamlConfig["inventory.drop-excess-items-on-ground"] = dropWhenFull
        yamlConfig["navigation.default-menu-id"] = defaultMenu
        yamlConfig["navigation.management.auto-bind-new-kits-to-menu"] = autoAddCreated

        // Both spellings of each merged setting are cleared, so later runs find none of these flat
        // keys.
        val legacyKeys = listOf("first-join-kit", "drop-items-when-full", "default-menu", "default-kit-menu", "auto-add-created-to-menu", "auto-bind-quick-actions")
        for (key in legacyKeys) {
            yamlConfig[key] = null
        }

        saveYamlAtomic(kitsFile, yamlConfig)
        plugin.logger.info("[Migraci\u00f3n] modulos/kits.yml migrado con \u00e9xito a la nueva arquitectura (v2).")
    }

    /**
     * Migrates legacy warps.yml (map-form warps + settings) into entries/warps v2 layout.
     */
    fun migrateWarpsConfig() {
        val warpsFile = File(plugin.dataFolder, "warps.yml")
        if (!warpsFile.isFile) return

        val yamlConfig = loadYaml(warpsFile)
        
        // Unlike the module passes, this check ignores config-version. A file is legacy when any
        // settings.* key is present, or when it has a warps section but no entries key. A file
        // that already has entries and no settings keys is skipped.
        val isLegacy = yamlConfig.contains("settings.permission-format") ||
                yamlConfig.contains("settings.menus-enabled") ||
                yamlConfig.contains("settings.admin-menus-enabled") ||
                yamlConfig.contains("settings.default-rows") ||
                yamlConfig.contains("settings.warp-slots") ||
                yamlConfig.contains("settings.file-watcher-enabled") ||
                yamlConfig.contains("settings.file-watcher-interval-seconds") ||
                (yamlConfig.isConfigurationSection("warps") && !yamlConfig.contains("entries"))

        if (!isLegacy) return

        backupManager.backup(warpsFile)

        // Each settings.* value outranks its options.* counterpart, which outranks the literal
        // default. For example, settings.default-rows: 6 becomes options.gui.dimensions.rows: 6.
        val permFormat = yamlConfig.getString("settings.permission-format", yamlConfig.getString("options.permissions.format", "axoutils.warp.%warp%")) ?: "axoutils.warp.%warp%"
        val menusEnabled = yamlConfig.getBoolean("settings.menus-enabled", yamlConfig.getBoolean("options.gui.player-browser", true))
        val adminMenusEnabled = yamlConfig.getBoolean("settings.admin-menus-enabled", yamlConfig.getBoolean("options.gui.admin-manager", true))
        val defaultRows = yamlConfig.getInt("settings.default-rows", yamlConfig.getInt("options.gui.dimensions.rows", 5))
        // getList returns null for a missing key, so the elvis chain picks settings, then options,
        // then three built-in range strings. Unlike getStringList with ifEmpty, an empty list
        // found here is kept.
        val warpSlots = yamlConfig.getList("settings.warp-slots") ?: yamlConfig.getList("options.gui.dimensions.warp-slots") ?: listOf("10-16", "19-25", "28-34")
        val fileWatcherEnabled = yamlConfig.getBoolean("settings.file-watcher-enabled", yamlConfig.getBoolean("options.auto-sync.enabled", true))
        // getLong keeps the poll interval as a Long, with 2 as the default when neither key
        // exists.
        val fileWatcherInterval = yamlConfig.getLong("settings.file-watcher-interval-seconds", yamlConfig.getLong("options.auto-sync.poll-interval-seconds", 2L))

        yamlConfig["config-version"] = 2

        // Options Configuration Values
        yamlConfig["options.permissions.format"] = permFormat
        yamlConfig["options.gui.player-browser"] = menusEnabled
        yamlConfig["options.gui.admin-manager"] = adminMenusEnabled
        yamlConfig["options.gui.dimensions.rows"] = defaultRows
        yamlConfig["options.gui.dimensions.warp-slots"] = warpSlots
        yamlConfig["options.auto-sync.enabled"] = fileWatcherEnabled
        yamlConfig["options.auto-sync.poll-interval-seconds"] = fileWatcherInterval

        // Moving map-based warps into entry section blocks
        val warpsSection = yamlConfig.getConfigurationSection("warps") ?: yamlConfig.getConfigurationSection("entries")
        if (warpsSection != null) {
            for (key in warpsSection.getKeys(false)) {
                // Top-level warp keys whose value is not a section are skipped and are never
                // copied into entries.
                val warpData = warpsSection.getConfigurationSection(key) ?: continue
                // getKeys(true) walks every nested path of one warp, and section nodes are skipped
                // so only leaf values are copied. For example, warps.spawn.location.x: 10 becomes
                // entries.spawn.location.x: 10.
                for (property in warpData.getKeys(true)) {
                    if (!warpData.isConfigurationSection(property)) {
                        val value = warpData[property]
                        yamlConfig["entries.$key.$property"] = value
                        yamlConfig["warps.$key.$property"] = value
                    }
                }
            }
        }

        // Only these seven settings.* leaves are cleared. Any other key under settings is left in
        // place.
        val legacyKeys = listOf(
            "settings.permission-format", "settings.menus-enabled", "settings.admin-menus-enabled",
            "settings.default-rows", "settings.warp-slots", "settings.file-watcher-enabled",
            "settings.file-watcher-interval-seconds"
        )
        for (key in legacyKeys) {
            yamlConfig[key] = null
        }
        // yamlConfig and yamlConfig are one object, so this check sees the writes made in the
        // loop. Whenever any warp was copied, warps is a section here and is removed, leaving
        // entries as the only copy.
        if (yamlConfig.isConfigurationSection("warps")) {
            yamlConfig["warps"] = null
        }

        saveYamlAtomic(warpsFile, yamlConfig)
        plugin.logger.info("[Migraci\u00f3n] warps.yml migrado con \u00e9xito a la nueva arquitectura (v2).")
    }

    /**
     * Migrates menus/residences/dashboard.yml to the window/layout format.
     */
    fun migrateResidencesMenus() {
        // Unlike the module passes, this pass copies values into window, layout, controls and
        // decorations without deleting the legacy keys. It also writes no config-version.
        val dashboardFile = File(plugin.dataFolder, "menus/residences/dashboard.yml")
        if (dashboardFile.isFile) {
            val yamlConfig = loadYaml(dashboardFile)
            
            // In Kotlin && binds tighter than ||. So this flag is set by panel.titulo without
            // window.title, or by either home-slot list regardless of window.title.
            val isLegacySlots = yamlConfig.contains("panel.titulo") && !yamlConfig.contains("window.title") ||
                    yamlConfig.contains("panel.espacios-casa") ||
                    yamlConfig.contains("fichas.home-slots")
                    
            // Any of the three legacy sections marks the file even when the new sections already
            // exist. The copy steps below then skip any target that is already present.
            val isLegacyStructure = yamlConfig.contains("botones") ||
                    yamlConfig.contains("controles") ||
                    yamlConfig.contains("items")

            if (isLegacySlots || isLegacyStructure) {
                backupManager.backup(dashboardFile)
                
                // Migrating window structure
                if (yamlConfig.contains("panel.titulo") && !yamlConfig.contains("window.title")) {
                    // Every copy in this pass is guarded by a check on its target, so a value
                    // already in the new layout is never overwritten.
                    yamlConfig["window.title"] = yamlConfig.getString("panel.titulo")
                }
                if (yamlConfig.contains("panel.filas") && !yamlConfig.contains("window.rows")) {
                    // The default of 5 applies only when panel.filas exists but does not hold an
                    // int, since the guard requires the key.
                    yamlConfig["window.rows"] = yamlConfig.getInt("panel.filas", 5)
                }
                // The list sources are tried in order: panel.espacios-casa, fichas.home-slots,
                // then top-level home-slots. The last one is used only after another key has
                // flagged the file.
                val homeSlots = yamlConfig.getList("panel.espacios-casa") ?: yamlConfig.getList("fichas.home-slots") ?: yamlConfig.getList("home-slots")
                if (homeSlots != null && !yamlConfig.contains("layout.home-slots")) {
                    yamlConfig["layout.home-slots"] = homeSlots
                }
                
                // Migrating controls and decorations
                if (yamlConfig.isConfigurationSection("botones") || yamlConfig.isConfigurationSection("controles")) {
                    // botones wins over controles when both are sections, and the elvis covers the
                    // case where only controles is one. The whole copy is skipped when a controls
                    // section already exists.
                    val legacyControls = yamlConfig.getConfigurationSection("botones") ?: yamlConfig.getConfigurationSection("controles")
                    if (legacyControls != null && !yamlConfig.isConfigurationSection("controls")) {
                        // Deep keys are flattened leaf by leaf, so botones.close.slot: 49 becomes
                        // controls.close.slot: 49 with the nesting kept.
                        for (key in legacyControls.getKeys(true)) {
                            if (!legacyControls.isConfigurationSection(key)) {
                                yamlConfig["controls.$key"] = legacyControls[key]
                            }
                        }
                    }
                }
                // items moves to decorations the same way, leaf by leaf, and only when no
                // decorations section exists yet.
                if (yamlConfig.isConfigurationSection("items") && !yamlConfig.isConfigurationSection("decorations")) {
                    val legacyItems = yamlConfig.getConfigurationSection("items")
                    if (legacyItems != null) {
                        for (key in legacyItems.getKeys(true)) {
                            if (!legacyItems.isConfigurationSection(key)) {
                                yamlConfig["decorations.$key"] = legacyItems[key]
                            }
                        }
                    }
                }

                saveYamlAtomic(dashboardFile, yamlConfig)
                plugin.logger.info("[Migraci\u00f3n] menus/residences/dashboard.yml adaptado a window/layout.")
            }
        }
    }

    /**
     * Migrates the economy menu YAML files in menus/ to follow the window/layout architecture.
     */
    fun migrateEconomyMenus() {
        // The two economy menus are handled separately. Each is backed up and saved only when its
        // own legacy title key exists and window.title does not.
        val sellMenuFile = File(plugin.dataFolder, "menus/economy/sell-menu.yml")
        if (sellMenuFile.isFile) {
            val yamlConfig = loadYaml(sellMenuFile)
            val isLegacy = yamlConfig.contains("ventana.encabezado") && !yamlConfig.contains("window.title")
            if (isLegacy) {
                backupManager.backup(sellMenuFile)
                yamlConfig["window.title"] = yamlConfig.getString("ventana.encabezado")
                // window.rows is written unconditionally inside this branch, taking ventana.alto
                // or 5 and replacing any window.rows already present.
                yamlConfig["window.rows"] = yamlConfig.getInt("ventana.alto", 5)
                // getList yields null when ventana.celdas-entrega is absent. Setting null then
                // removes any existing layout.deposit-slots.
                yamlConfig["layout.deposit-slots"] = yamlConfig.getList("ventana.celdas-entrega")
                saveYamlAtomic(sellMenuFile, yamlConfig)
                plugin.logger.info("[Migraci\u00f3n] menus/economy/sell-menu.yml adaptado a window/layout.")
            }
        }

        val confirmSellFile = File(plugin.dataFolder, "menus/economy/confirm-sell.yml")
        if (confirmSellFile.isFile) {
            val yamlConfig = loadYaml(confirmSellFile)
            val isLegacy = yamlConfig.contains("recibo.encabezado") && !yamlConfig.contains("window.title")
            if (isLegacy) {
                backupManager.backup(confirmSellFile)
                yamlConfig["window.title"] = yamlConfig.getString("recibo.encabezado")
                // The confirmation menu only gets window.title and window.rows, with 3 rows when
                // recibo.filas is missing.
                yamlConfig["window.rows"] = yamlConfig.getInt("recibo.filas", 3)
                saveYamlAtomic(confirmSellFile, yamlConfig)
                plugin.logger.info("[Migraci\u00f3n] menus/economy/confirm-sell.yml adaptado a window.")
            }
        }
    }

    /**
     * Migrates the kit menus in menus/kits/ from old flattened keys to window/layout.
     */
    fun migrateKitsMenus() {
        // Every yml file directly inside menus/kits is processed. Subfolders are not searched, and
        // a missing folder ends the pass.
        val kitsFolder = File(plugin.dataFolder, "menus/kits")
        if (!kitsFolder.isDirectory) return

        // The filter accepts regular files whose extension is yml in any letter case. listFiles
        // returns null on an I/O error, which ends the pass with nothing migrated.
        val files = kitsFolder.listFiles { file -> file.isFile && file.extension.equals("yml", ignoreCase = true) } ?: return
        for (file in files) {
            val yamlConfig = loadYaml(file)
            // isModified collects the result of every check. Each file is then backed up and saved
            // at most once, and files needing no change are neither backed up nor rewritten.
            var isModified = false

            if (yamlConfig.contains("title") && !yamlConfig.contains("window.title")) {
                yamlConfig["window.title"] = yamlConfig.getString("title")
                // rows moves only together with a title move and defaults to 6. A file with rows
                // but no flat title keeps its rows where it is.
                yamlConfig["window.rows"] = yamlConfig.getInt("rows", 6)
                isModified = true
            }

            // Inner field migrations
            if (yamlConfig.contains("kit-slots") && !yamlConfig.contains("layout.kit-slots")) {
                yamlConfig["layout.kit-slots"] = yamlConfig.getList("kit-slots")
                isModified = true
            }
            if (yamlConfig.contains("preview-slots") && !yamlConfig.contains("layout.preview-slots")) {
                yamlConfig["layout.preview-slots"] = yamlConfig.getList("preview-slots")
                isModified = true
            }
            if (yamlConfig.contains("editable-slots") && !yamlConfig.contains("layout.editable-slots")) {
                yamlConfig["layout.editable-slots"] = yamlConfig.getList("editable-slots")
                isModified = true
            }

            if (isModified) {
                backupManager.backup(file)
                saveYamlAtomic(file, yamlConfig)
                // file.path is logged so the message names the exact menu file, since this pass
                // handles many files in one folder.
                plugin.logger.info("[Migraci\u00f3n] ${file.path} adaptado a window/layout.")
            }
        }
    }

    /**
     * Migrates the warp menus in menus/warps/ from old flattened keys to window/layout.
     */
    fun migrateWarpsMenus() {
        // The warp menus follow the same flow as the kits menus, but rows default to 5 and
        // warp-slots and icon-slots are the lists moved.
        val warpsFolder = File(plugin.dataFolder, "menus/warps")
        if (!warpsFolder.isDirectory) return

        // As with the kit menus, only regular files with a yml extension in any letter case are
        // read, and a null listing ends the pass.
        val files = warpsFolder.listFiles { file -> file.isFile && file.extension.equals("yml", ignoreCase = true) } ?: return
        for (file in files) {
            val yamlConfig = loadYaml(file)
            var isModified = false

            // The title and rows move together only when window.title is absent. A file that
            // already has window.title keeps any flat title and rows untouched.
            if (yamlConfig.contains("title") && !yamlConfig.contains("window.title")) {
                yamlConfig["window.title"] = yamlConfig.getString("title")
                yamlConfig["window.rows"] = yamlConfig.getInt("rows", 5)
                isModified = true
            }

            // Inner field migrations
            if (yamlConfig.contains("warp-slots") && !yamlConfig.contains("layout.warp-slots")) {
                yamlConfig["layout.warp-slots"] = yamlConfig.getList("warp-slots")
                isModified = true
            }
            if (yamlConfig.contains("icon-slots") && !yamlConfig.contains("layout.icon-slots")) {
                yamlConfig["layout.icon-slots"] = yamlConfig.getList("icon-slots")
                isModified = true
            }

            // Backup and save run once per changed file, after all checks for that file have been
            // applied in memory.
            if (isModified) {
                backupManager.backup(file)
                saveYamlAtomic(file, yamlConfig)
                plugin.logger.info("[Migraci\u00f3n] ${file.path} adaptado a window/layout.")
            }
        }
    }
}
