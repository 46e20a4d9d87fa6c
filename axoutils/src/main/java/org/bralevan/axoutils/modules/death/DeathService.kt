/*
 * Tracks each dead player's respawn as a session keyed by UUID that moves through the DeathState
 * stages, and also builds the death broadcast message. handleDeath saves the pre-death game mode,
 * flags and location. onDeathProcessed can force the respawn, and startPostRespawnPhase turns the
 * respawned player into an invisible, invulnerable flier at the death spot. Then onGraveReady or a
 * timeout starts the death view, which after a delay opens the respawn selector or calls
 * finishRespawn directly. finishRespawn teleports the player, restores the saved state and drops
 * the session. Every delayed task reads the session again and acts only if its token still
 * matches, so a new death, a quit or a finished respawn makes stale tasks do nothing.
 */
package org.bralevan.axoutils.modules.death

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.config.LanguageManager
import org.bralevan.axoutils.core.hooks.HookManager
import org.bralevan.axoutils.core.menu.Menu
import org.bralevan.axoutils.core.menu.MenuItem
import org.bralevan.axoutils.core.menu.MenuYamlLoader
import org.bralevan.axoutils.core.menu.parseSlots
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.core.text.Text
import org.bralevan.axoutils.modules.teleport.TeleportService
import org.bukkit.Bukkit
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.PlayerDeathEvent

/**
 * Gestor central de muertes de AxoUtils.
 *
 * Coordina la pantalla de muerte, los mensajes de muerte, la reaparición
 * y la restauración del estado del jugador.
 */
class DeathService(
    private val configManager: ConfigManager,
    private val scheduler: Scheduler,
    private val teleportService: TeleportService,
    private val languageManager: LanguageManager,
    private val hookManager: HookManager
) {
    /**
     * One entry per player, from handleDeath until finishRespawn removes it; handleQuit keeps the
     * entry so handleJoin can resume it.
     */
    private val sessions = ConcurrentHashMap<UUID, DeathSession>()

    /**
     * While true, startPostRespawnPhase holds the death view until onGraveReady runs or the grave
     * wait timeout expires.
     */
    @Volatile
    private var graveIntegrationActive: Boolean = false

    /**
     * Fetched from configManager on every access, so each check reads the current configuration.
     */
    val config: FileConfiguration get() = configManager.get("modulos/death.yml")

    fun isEnabled() = config.getBoolean("enabled", true)
    fun isAutoRespawn() = config.getBoolean("system.auto-respawn", true)
    fun isGuiEnabled() = config.getBoolean("system.gui-enabled", true)
    fun isDeathMessagesEnabled() = config.getBoolean("messages.enabled", true)
    fun getDisabledWorlds(): List<String> = config.getStringList("messages.disabled-worlds")
    /**
     * Clamped to at least one tick, so a configured 0 or -5 becomes 1.
     */
    fun getAutoRespawnDelayTicks() = config.getLong("system.auto-respawn-delay-ticks", 1L).coerceAtLeast(1L)

    fun isInDeathSession(player: Player): Boolean = sessions.containsKey(player.uniqueId)

    fun setGraveIntegrationActive(active: Boolean) {
        graveIntegrationActive = active
    }

    fun spectatorLocation(player: Player): Location? =
        sessions[player.uniqueId]?.deathLocation?.clone()

    /**
     * Picks a language key from the killer or the last damage cause, falls back to a default
     * template, fills placeholders and replaces the event's death message; a disabled setting or a
     * listed world leaves the message untouched.
     */
    fun handleDeathMessage(event: PlayerDeathEvent) {
        if (!isDeathMessagesEnabled()) return
        val player = event.player
        if (getDisabledWorlds().contains(player.world.name)) return

        val key: String
        var itemMessage = ""
        val killer = player.killer
        if (killer != null) {
            // A player counted as their own killer gets the suicide key and no item text.
            if (killer == player) {
                key = "death.suicide"
            } else {
                key = "death.pvp"
                val weapon = killer.inventory.itemInMainHand
                // Item text is added only when the killer holds something other than air in the
                // main hand and show-killer-item is not false; %item% in the format becomes the
                // translated weapon name.
                if (!weapon.type.isAir && config.getBoolean("messages.show-killer-item", true)) {
                    val weaponName = languageManager.getItemName(weapon)
                    itemMessage = (config.getString("messages.item-format", " <gray>usando</gray> <gold>[%item%]</gold>")
                        ?: " <gray>usando</gray> <gold>[%item%]</gold>")
                        .replace("%item%", weaponName)
                }
            }
        } else {
            // With no player killer, the damage cause picks the key; a null cause or any cause not
            // listed goes to death.default.
            key = when (player.lastDamageCause?.cause) {
                EntityDamageEvent.DamageCause.FALL -> "death.fall"
                EntityDamageEvent.DamageCause.VOID -> "death.void"
                EntityDamageEvent.DamageCause.LAVA -> "death.lava"
                EntityDamageEvent.DamageCause.FIRE, EntityDamageEvent.DamageCause.FIRE_TICK -> "death.fire"
                EntityDamageEvent.DamageCause.DROWNING -> "death.drowning"
                EntityDamageEvent.DamageCause.BLOCK_EXPLOSION, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION -> "death.explosion"
                EntityDamageEvent.DamageCause.LIGHTNING -> "death.lightning"
                EntityDamageEvent.DamageCause.STARVATION -> "death.starvation"
                EntityDamageEvent.DamageCause.SUFFOCATION -> "death.suffocation"
                EntityDamageEvent.DamageCause.POISON -> "death.poison"
                EntityDamageEvent.DamageCause.WITHER -> "death.wither"
                EntityDamageEvent.DamageCause.MAGIC -> "death.magic"
                EntityDamageEvent.DamageCause.SUICIDE -> "death.suicide"
                else -> "death.default"
            }
        }

        // A result equal to the key is treated as a missing entry: death.default is tried next,
        // and if that also comes back as its key, the built-in line is used.
        var msgTemplate = languageManager.raw(key)
        if (msgTemplate == key) {
            msgTemplate = languageManager.raw("death.default")
            if (msgTemplate == "death.default") msgTemplate = "<color:#ff5555>☠</color> <gray><white>%player%</white> ha muerto.</gray>"
        }

        // Both placeholder spellings are filled; killer fields become empty when there is no
        // killer, and %item% receives the whole formatted item fragment or an empty string.
        val formatted = msgTemplate
            .replace("%player_name%", player.name)
            .replace("%player%", player.name)
            .replace("%killer_name%", killer?.name ?: "")
            .replace("%killer%", killer?.name ?: "")
            .replace("%item%", itemMessage)

        // External placeholders are resolved after the local replacements, and only then is the
        // text parsed into a component.
        event.deathMessage(Text.parse(hookManager.setPlaceholders(player, formatted)))
    }

    /** Inicia una nueva sesión de muerte y guarda la ubicación de regreso. */
    fun handleDeath(player: Player) {
        // Overwrites any earlier session, and the fresh token makes every task scheduled for that
        // older session do nothing.
        sessions[player.uniqueId] = DeathSession(
            token = UUID.randomUUID(),
            deathLocation = player.location.clone(),
            previousMode = player.gameMode,
            previousInvisible = player.isInvisible,
            previousInvulnerable = player.isInvulnerable,
            previousAllowFlight = player.allowFlight,
            previousFlying = player.isFlying
        )
        // Stores the death spot as the back location kept by the teleport module.
        teleportService.setBackLocation(player.uniqueId, player.location)
    }

    /**
     * Only a session still in PROCESSING_DEATH advances, so a repeated call is ignored.
     */
    fun onDeathProcessed(player: Player) {
        val session = sessions[player.uniqueId] ?: return
        if (session.state != DeathState.PROCESSING_DEATH) return
        session.state = DeathState.CREATING_GRAVE

        if (isAutoRespawn()) {
            scheduler.runLaterAt(player, getAutoRespawnDelayTicks()) {
                val current = sessions[player.uniqueId]
                // The forced respawn runs only for the same session while the player is online and
                // still dead, so a manual respawn during the delay skips it.
                if (current?.token == session.token && player.isOnline && player.isDead) {
                    player.spigot().respawn()
                }
            }
        }
    }

    /**
     * The death view needs both the grave and the respawn; whichever of this method and
     * startPostRespawnPhase runs second starts it, and a grave that arrives first is only recorded
     * here.
     */
    fun onGraveReady(player: Player) {
        val session = sessions[player.uniqueId] ?: return
        session.graveReady = true
        if (!session.technicalRespawnReady || session.state != DeathState.CREATING_GRAVE) return
        // The view starts in a scheduled task, where the token and the CREATING_GRAVE state are
        // checked again before it proceeds.
        scheduler.runAt(player) {
            val current = sessions[player.uniqueId]
            if (current?.token == session.token && current.state == DeathState.CREATING_GRAVE) {
                startDeathView(player, current)
            }
        }
    }

    /**
     * Runs after the respawn: marks the respawn as done and puts the player into the hidden flying
     * state used for the rest of the session.
     */
    fun startPostRespawnPhase(player: Player) {
        val session = sessions[player.uniqueId] ?: return
        session.technicalRespawnReady = true
        player.closeInventory()
        player.gameMode = GameMode.ADVENTURE
        player.allowFlight = true
        player.isFlying = true
        player.isInvulnerable = true
        player.isInvisible = true

        val teleportToDeathLocation = config.getBoolean("system.teleport-to-death-location", true)
        // The teleport result is not awaited; the death view starts regardless.
        if (teleportToDeathLocation) player.teleportAsync(session.deathLocation)

        // Waits only when the grave integration is active and the grave is not ready yet; the
        // default 40 ticks is clamped to at least one. Either onGraveReady or this timeout starts
        // the view, and the state check in startDeathView turns the later one into a no-op.
        if (graveIntegrationActive && !session.graveReady) {
            val timeout = config.getLong("system.grave-wait-timeout-ticks", 40L).coerceAtLeast(1L)
            scheduler.runLaterAt(player, timeout) {
                val current = sessions[player.uniqueId]
                if (current?.token == session.token &&
                    current.state == DeathState.CREATING_GRAVE && player.isOnline) {
                    startDeathView(player, current)
                }
            }
            return
        }
        startDeathView(player, session)
    }

    /**
     * Accepts only a session in CREATING_GRAVE and switches it to DEATH_VIEW at once, so duplicate
     * starts from the grave path, the timeout or a rejoin do nothing.
     */
    private fun startDeathView(player: Player, session: DeathSession) {
        val current = sessions[player.uniqueId]
        if (current?.token != session.token || current.state != DeathState.CREATING_GRAVE) return
        current.state = DeathState.DEATH_VIEW
        playStageSound(player, "death")
        config.getString("system.titles.death.title")?.takeIf { it.isNotBlank() }?.let {
            Text.sendTitle(player, it, config.getString("system.titles.death.subtitle"), 10, 60, 20)
        }
        sendConfiguredMessages(player, "system.messages.death")

        // Seconds become ticks at 20 per second: the default 10 gives 200 ticks, and 0 still waits
        // one tick.
        val seconds = config.getLong("system.spectator-seconds", 10L).coerceAtLeast(0L)
        scheduler.runLaterAt(player, (seconds * 20L).coerceAtLeast(1L)) {
            val active = sessions[player.uniqueId]
            if (active?.token != session.token || active.state != DeathState.DEATH_VIEW || !player.isOnline) return@runLaterAt
            active.state = DeathState.WAITING_RESPAWN_SELECTION
            playStageSound(player, "respawning")
            config.getString("system.titles.respawning.title")?.takeIf { it.isNotBlank() }?.let {
                Text.sendTitle(player, it, config.getString("system.titles.respawning.subtitle"), 10, 40, 20)
            }
            sendConfiguredMessages(player, "system.messages.selector-open")
            // With the GUI disabled, the player goes straight to the configured destination.
            if (isGuiEnabled()) openRespawnSelector(player) else finishRespawn(player, configuredDestination(player))
        }
    }

    /**
     * When destination is SPAWNPOINT (the default, in any letter case) and the player has a
     * respawn location, that location is used. Otherwise the teleport module's spawn is used, or
     * the world spawn when that is null; for example, "SPAWN" ignores a bed.
     */
    private fun configuredDestination(player: Player): Location {
        val spawn = teleportService.getSpawn() ?: player.world.spawnLocation
        val bed = player.respawnLocation
        return if (config.getString("system.destination", "SPAWNPOINT")
                .equals("SPAWNPOINT", true) && bed != null) bed else spawn
    }

    /**
     * Sends each configured line with %menu_timeout% replaced by the timeout in seconds, clamped
     * to zero or more.
     */
    private fun sendConfiguredMessages(player: Player, path: String) {
        val timeout = config.getLong("system.menu-timeout-seconds", 10L).coerceAtLeast(0L)
        config.getStringList(path).forEach {
            player.sendMessage(Text.parse(it.replace("%menu_timeout%", timeout.toString())))
        }
    }

    /**
     * A missing or blank sound name skips the sound; any throwable from playSound is swallowed so
     * the stage continues.
     */
    private fun playStageSound(player: Player, stage: String) {
        val name = config.getString("system.sounds.$stage.name") ?: return
        if (name.isBlank()) return
        try {
            player.playSound(
                player.location,
                name,
                config.getDouble("system.sounds.$stage.volume", 1.0).toFloat(),
                config.getDouble("system.sounds.$stage.pitch", 1.0).toFloat()
            )
        } catch (_: Throwable) {}
    }

    /**
     * Called from the menu buttons, the menu timeout, the GUI-less path and a rejoin; the
     * RESPAWNING guard lets it run once per session.
     */
    private fun finishRespawn(player: Player, destination: Location) {
        val session = sessions[player.uniqueId] ?: return
        if (session.state == DeathState.RESPAWNING) return
        session.state = DeathState.RESPAWNING
        player.closeInventory()

        val teleport = player.teleportAsync(destination)
        // Whatever the outcome, the state restore runs through the scheduler on the player one
        // tick after the teleport completes.
        teleport.whenComplete { result, error ->
            scheduler.runLaterAt(player, 1L) {
                val current = sessions[player.uniqueId]
                if (current?.token != session.token) return@runLaterAt
                if (!player.isOnline) return@runLaterAt
                val configured = config.getString("system.respawn-gamemode", "SURVIVAL") ?: "SURVIVAL"
                // PREVIOUS restores the game mode from before the death; any other value is parsed
                // as a mode name, so "creative" gives CREATIVE and an unknown name gives SURVIVAL.
                val rollback = if (configured.equals("PREVIOUS", true)) session.previousMode else try {
                    GameMode.valueOf(configured.uppercase())
                } catch (_: Throwable) {
                    GameMode.SURVIVAL
                }
                player.gameMode = rollback
                player.isInvisible = session.previousInvisible
                player.isInvulnerable = session.previousInvulnerable
                // Flight stays allowed in creative or spectator even if it was off before the
                // death, and flying is kept only where flight is allowed.
                player.allowFlight = session.previousAllowFlight || player.gameMode == GameMode.CREATIVE
                    || player.gameMode == GameMode.SPECTATOR
                player.isFlying = session.previousFlying && player.allowFlight
                // The two-argument remove deletes the entry only if it still equals this session,
                // so a newer session stored meanwhile survives.
                sessions.remove(player.uniqueId, session)
                // The player's state is restored whether or not the teleport worked; only a true
                // result plays the completion effects, and a failure logs a warning.
                if (error == null && result == true) {
                    playCompleteEffects(player)
                    sendConfiguredMessages(player, "system.messages.complete")
                } else {
                    Bukkit.getLogger().warning(
                        "[AxoUtils] No se pudo completar el teletransporte de respawn de ${player.name}: " +
                            (error?.message ?: "resultado false")
                    )
                }
            }
        }
    }

    /** Restaura el estado previo del jugador si se desconecta durante la sesión de muerte. */
    fun handleQuit(player: Player) {
        // The session is kept so handleJoin can resume it after the player rejoins.
        val session = sessions[player.uniqueId] ?: return
        // Un token nuevo invalida las tareas programadas antes de salir, que guardan el Player viejo.
        sessions[player.uniqueId] = session.copy(token = UUID.randomUUID())
        player.isInvisible = session.previousInvisible
        player.isInvulnerable = session.previousInvulnerable
        player.allowFlight = session.previousAllowFlight
        player.isFlying = session.previousFlying && session.previousAllowFlight
        // The game mode is restored only if it is still ADVENTURE, the mode this service sets
        // during a session.
        if (player.gameMode == GameMode.ADVENTURE) player.gameMode = session.previousMode
    }

    fun handleJoin(player: Player) {
        val session = sessions[player.uniqueId] ?: return
        // After five ticks, the task checks that the session was not replaced since the join; it
        // then reapplies the hidden flying state at the death spot and resumes the stage.
        scheduler.runLaterAt(player, 5L) {
            val current = sessions[player.uniqueId]
            if (current?.token == session.token && player.isOnline) {
                player.gameMode = GameMode.ADVENTURE
                player.allowFlight = true
                player.isFlying = true
                player.isInvisible = true
                player.isInvulnerable = true
                player.teleportAsync(session.deathLocation)
                // RESPAWNING is set back to WAITING_RESPAWN_SELECTION so the guard in
                // finishRespawn lets it run again. DEATH_VIEW is set back to CREATING_GRAVE so
                // startDeathView restarts the countdown. Earlier stages rerun
                // startPostRespawnPhase.
                when (current.state) {
                    DeathState.WAITING_RESPAWN_SELECTION -> openRespawnSelector(player)
                    DeathState.RESPAWNING -> {
                        current.state = DeathState.WAITING_RESPAWN_SELECTION
                        finishRespawn(player, configuredDestination(player))
                    }
                    DeathState.DEATH_VIEW -> {
                        current.state = DeathState.CREATING_GRAVE
                        startDeathView(player, current)
                    }
                    else -> startPostRespawnPhase(player)
                }
            }
        }
    }

    /**
     * Builds the selector from menus/respawn/selector.yml on each call; the same placeholder map
     * fills the title and every item.
     */
    fun openRespawnSelector(player: Player) {
        val cfg = configManager.get("menus/respawn/selector.yml")
        val bedLoc = player.respawnLocation
        val spawnLoc = teleportService.getSpawn() ?: player.world.spawnLocation

        // Without a respawn location, availability is "false", the bed world is "Ninguno" and the
        // bed coordinates are zeros.
        val placeholders = mapOf(
            "%respawn_available%" to (bedLoc != null).toString(),
            "%bed_world%" to (bedLoc?.world?.name ?: "Ninguno"),
            "%bed_x%" to (bedLoc?.blockX?.toString() ?: "0"),
            "%bed_y%" to (bedLoc?.blockY?.toString() ?: "0"),
            "%bed_z%" to (bedLoc?.blockZ?.toString() ?: "0"),
            "%spawn_world%" to (spawnLoc.world.name),
            "%spawn_x%" to spawnLoc.blockX.toString(),
            "%spawn_y%" to spawnLoc.blockY.toString(),
            "%spawn_z%" to spawnLoc.blockZ.toString()
        )

        var titleStr = cfg.getString("title", "<#818CF8><bold>Punto de Reaparición</bold></#818CF8>")!!
        placeholders.forEach { (k, v) -> titleStr = titleStr.replace(k, v) }
        val title = Text.parse(titleStr)

        // Rows are clamped to 1–6 and each row has 9 slots, so a configured 8 gives 54 slots.
        val rows = cfg.getInt("rows", 3).coerceIn(1, 6)
        val size = rows * 9
        val menu = Menu(title, size)

        // Relleno
        cfg.getConfigurationSection("items.filler")?.let { fillerSec ->
            val fillerStack = MenuYamlLoader.createItemStack(fillerSec, placeholders)
            // Listed slots outside 0 to size-1 are skipped, here and for both buttons.
            val slots = parseSlots(fillerSec.getList("slots"))
            for (s in slots) {
                val idx = s.toInt()
                if (idx in 0 until menu.size) menu.setItem(idx, fillerStack)
            }
        }

        // Cama
        if (bedLoc != null) {
            // The bed button appears only when a respawn location exists, and defaults to slot 11
            // if no slots are listed.
            cfg.getConfigurationSection("buttons.bed")?.let { bedSec ->
                val bedStack = MenuYamlLoader.createItemStack(bedSec, placeholders)
                val slots = parseSlots(bedSec.getList("slots")).ifEmpty { listOf(11) }
                for (s in slots) {
                    val idx = s.toInt()
                    if (idx in 0 until menu.size) {
                        menu.setItem(idx, MenuItem(bedStack) { p, _ ->
                            p.closeInventory()
                            // Sends the player to the bed location as it was read when the menu
                            // opened.
                            finishRespawn(p, bedLoc)
                        })
                    }
                }
            }
        }

        // Spawn
        cfg.getConfigurationSection("buttons.spawn")?.let { spawnSec ->
            val spawnStack = MenuYamlLoader.createItemStack(spawnSec, placeholders)
            // The spawn button defaults to slot 15 and captures the spawn location read when the
            // menu opened.
            val slots = parseSlots(spawnSec.getList("slots")).ifEmpty { listOf(15) }
            for (s in slots) {
                val idx = s.toInt()
                if (idx in 0 until menu.size) {
                    menu.setItem(idx, MenuItem(spawnStack) { p, _ ->
                        p.closeInventory()
                        finishRespawn(p, spawnLoc)
                    })
                }
            }
        }

        menu.open(player)

        // Tiempo límite del menú
        val timeoutTicks = config.getLong("system.menu-timeout-seconds", 10L).coerceAtLeast(1L) * 20L
        // The token of the current session is captured when the menu opens; it is null if there is
        // no session.
        val token = sessions[player.uniqueId]?.token
        scheduler.runLaterAt(player, timeoutTicks) {
            // Only the session this menu was opened for, and not past a rejoin. If the player
            // already picked a button, the session is either gone or in RESPAWNING, and
            // finishRespawn ignores it.
            if (token != null && sessions[player.uniqueId]?.token == token && player.isOnline) {
                sendConfiguredMessages(player, "system.messages.timeout")
                finishRespawn(player, configuredDestination(player))
            }
        }
    }

    /**
     * Plays the optional completion sound and title; a blank or missing name or title skips that
     * part, and exceptions from playSound are ignored.
     */
    private fun playCompleteEffects(player: Player) {
        val soundName = config.getString("system.sounds.complete.name")
        if (!soundName.isNullOrBlank()) {
            val vol = config.getDouble("system.sounds.complete.volume", 1.0).toFloat()
            val pit = config.getDouble("system.sounds.complete.pitch", 1.0).toFloat()
            try {
                player.playSound(player.location, soundName, vol, pit)
            } catch (_: Exception) {}
        }

        val compTitle = config.getString("system.titles.complete.title")
        val compSub = config.getString("system.titles.complete.subtitle")
        if (!compTitle.isNullOrBlank()) {
            Text.sendTitle(player, compTitle, compSub, 10, 40, 15)
        }
    }

    /**
     * Holds the state saved at death, which is restored on respawn or quit, plus stage flags that
     * scheduled tasks read. The token identifies this one session, and handleQuit stores a copy
     * with a fresh token.
     */
    private data class DeathSession(
        val token: UUID,
        val deathLocation: Location,
        val previousMode: GameMode,
        val previousInvisible: Boolean,
        val previousInvulnerable: Boolean,
        val previousAllowFlight: Boolean,
        val previousFlying: Boolean,
        @Volatile var state: DeathState = DeathState.PROCESSING_DEATH,
        @Volatile var graveReady: Boolean = false,
        @Volatile var technicalRespawnReady: Boolean = false
    )

    /**
     * Stages run in the listed order, from death to the final teleport; handleJoin can move a
     * session back one stage to replay it.
     */
    enum class DeathState {
        PROCESSING_DEATH,
        CREATING_GRAVE,
        DEATH_VIEW,
        WAITING_RESPAWN_SELECTION,
        RESPAWNING
    }
}
