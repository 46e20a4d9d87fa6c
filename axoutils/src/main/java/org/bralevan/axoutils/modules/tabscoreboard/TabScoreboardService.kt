/*
 * Draws each online player's tab-list header, footer and list name, plus a sidebar scoreboard,
 * from the tab-scoreboard.yml module config, and refreshes them from one repeating sync task. That
 * task advances a shared tick counter. isDue and cachedPlaceholder compare against that counter,
 * so each section, animation frame and placeholder refreshes on its own interval. Per-player
 * PlayerState keeps the last values sent, so only changes reach the client. update picks the
 * platform and group, then updateTab and updateScoreboard choose templates, expand tokens through
 * replace and the text resolver, and pass sidebar output to a ScoreboardBackend picked by whether
 * the server is Folia. Nothing is drawn until start sets running and schedules the task, and stop
 * clears all state.
 */
package org.bralevan.axoutils.modules.tabscoreboard

import java.io.File
import java.io.InputStreamReader
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import net.kyori.adventure.text.Component

import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.hooks.HookManager
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.core.text.Text
import org.bralevan.axoutils.modules.economy.EconomyService
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.Bukkit
import org.bukkit.Statistic
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.Plugin

/**
 * Join and quit arrive through the annotated handlers below. Per-player drawing is always
 * dispatched through scheduler.runAt or runLaterAt for that player, never run inline.
 */
class TabScoreboardService(
    private val plugin: Plugin,
    private val configManager: ConfigManager,
    private val hookManager: HookManager,
    private val scheduler: Scheduler,
    private val economyService: EconomyService,
    private val userService: UserService
) : Listener {
    private val floodgate = FloodgateDetector()
    /**
     * Advanced only by the repeating task in start, by the task period each run. Every interval
     * check reads this value, so nothing becomes due between task runs. Animation frames are
     * shared by all players because they come from this one counter.
     */
    private val clock = AtomicLong()
    /**
     * Entries are created lazily by computeIfAbsent, removed on quit, and cleared by stop and by
     * the resolver callback.
     */
    private val states = ConcurrentHashMap<UUID, PlayerState>()
    /**
     * Holds players already warned about a foreign sidebar, so the warning is logged once per
     * player. An entry is removed when the conflict ends or the player quits.
     */
    private val warnedRuntimeConflicts = ConcurrentHashMap.newKeySet<UUID>()
    /**
     * When the resolver invokes this callback, every cached state is dropped and all players are
     * refreshed. Every header, line and placeholder is then rebuilt from scratch.
     */
    private val textResolver = ResourcePackTextResolver(plugin, hookManager) { states.clear(); refreshAll() }
    /**
     * Declared before scoreboardBackend on purpose. Initializers run in order, so
     * createScoreboardBackend can write its failure message here without a later null initializer
     * wiping it.
     */
    @Volatile
    private var scoreboardBackendIssue: String? = null
    /**
     * Null when the Folia backend could not start, or after any backend update failure. From then
     * on, updateScoreboard returns at once for every player.
     */
    @Volatile
    private var scoreboardBackend: ScoreboardBackend? = createScoreboardBackend()

    /**
     * Set once by detectKnownPluginConflicts in start. While it is true, update clears our own tab
     * and sidebar instead of drawing them.
     */
    @Volatile
    private var yieldingToKnownPlugin = false
    /**
     * Checked by update and by the repeating task. After stop, the still-scheduled task does no
     * work.
     */
    @Volatile
    private var running = false
    /**
     * Fetched from configManager on every access, so a reloaded file takes effect on the next
     * refresh without a restart.
     */
    private val config: FileConfiguration get() = configManager.get("modulos/tab-scoreboard.yml")
    /**
     * Migration runs before the enabled check, so config-version is stamped even when the module
     * is off. A disabled module returns with running still false, so no task is scheduled.
     */
    fun start() {
        migrateBundledTabPreset()
        if (!config.getBoolean("enabled", true)) return; running = true
        detectKnownPluginConflicts()
        if (scheduler.isFolia) {
            if (scoreboardBackend == null) plugin.logger.warning("El scoreboard lateral se desactivó: ${scoreboardBackendIssue ?: "backend no disponible"}. El TAB seguirá funcionando para Java.")
            else plugin.logger.info("Scoreboard Folia activado mediante NMS/Netty nativo con actualizaciones diferenciales.")
        }
        // Every interval in this class is counted in clock ticks. The clock moves in steps of this
        // period. For example, a period of 5 gives clock values 5, 10, 15, so a 12-tick interval
        // is first met at 15.
        val period = config.getLong("refresh.base-tick-ticks", 5L).coerceAtLeast(1L)
        // The trailing refreshAll draws at once instead of waiting one full period for the first
        // task run.
        scheduler.runRepeatingSync(period, period) { if (!running) return@runRepeatingSync; clock.addAndGet(period); refreshAll() }; refreshAll()
    }

    /**
     * Runs only when config-version is below TAB_CONFIG_VERSION. It rewrites the Java tab layout
     * only if the header still holds the old bundled preset, so a customised header is left alone.
     */
    private fun migrateBundledTabPreset() {
        if (config.getInt("config-version", 1) >= TAB_CONFIG_VERSION) return
        val current = config.getString("platforms.java.tab.header", "").orEmpty()
        // The previous bundled header contained all of these navigation labels
        val oldPreset = listOf("COMPRAS", "DISCORD", "TU CUENTA", "SOPORTE").all(current::contains)
        // Copies just the tab and animation keys from the bundled resource. Setting the header
        // animation to null removes that key, so the static header shows.
        if (oldPreset) {
            plugin.getResource("modulos/tab-scoreboard.yml")?.use { input ->
                val bundled = YamlConfiguration.loadConfiguration(InputStreamReader(input, Charsets.UTF_8))
                config.set("refresh.sections.tab.footer", bundled.getLong("refresh.sections.tab.footer"))
                config.set("animations.enabled", bundled.getBoolean("animations.enabled"))
                config.set("animations.interval-ticks", bundled.getLong("animations.interval-ticks"))
                config.set("platforms.java.animations.tab.header", null)
                config.set("platforms.java.animations.tab.footer", bundled.getStringList("platforms.java.animations.tab.footer"))
                config.set("platforms.java.tab.header", bundled.getString("platforms.java.tab.header"))
                config.set("platforms.java.tab.footer", bundled.getString("platforms.java.tab.footer"))
                plugin.logger.info("Se migró el diseño del TAB: navegación debajo de los nombres y mensajes animados.")
            }
        }
        // The version is stamped whether or not the preset matched, so the migration check passes
        // once per config file.
        config.set("config-version", TAB_CONFIG_VERSION)
        // A failed save is only logged. The in-memory config already carries the new version for
        // this run, but the file on disk does not.
        runCatching { config.save(File(plugin.dataFolder, "modulos/tab-scoreboard.yml")) }
            .onFailure { plugin.logger.warning("No se pudo guardar la migración visual de tab-scoreboard.yml: ${it.message}") }
    }

    fun stop() {
        running = false
        // Captured once so every scheduled hide uses the backend as it was at stop, even if the
        // field changes before the tasks run.
        val backend = scoreboardBackend
        Bukkit.getOnlinePlayers().forEach { player -> scheduler.runAt(player) { backend?.hide(player) } }
        states.clear(); warnedRuntimeConflicts.clear(); textResolver.close()
    }

    /**
     * Call this after a player toggles their sidebar preference. Removing every scoreboard.*
     * timestamp makes selection, title, lines and the conflict check due right away.
     */
    fun visibilityChanged(player: Player) {
        scheduler.runAt(player) {
            val state = states.computeIfAbsent(player.uniqueId) { PlayerState() }
            state.refreshedAt.keys.removeIf { it.startsWith("scoreboard.") }
            val profile = userService.getProfile(player.uniqueId)
            // Hides only on an explicit false. update in turn hides when the flag is not true, so
            // a missing profile also ends hidden.
            if (profile?.scoreboardEnabled == false) hideScoreboard(player, state)
            else update(player, force = true)
        }
    }
    @EventHandler
    fun onJoin(event: PlayerJoinEvent) { scheduler.runLaterAt(event.player, 1L) { update(event.player, force = true) } }
    @EventHandler
    fun onQuit(event: PlayerQuitEvent) { scoreboardBackend?.forget(event.player.uniqueId); states.remove(event.player.uniqueId); warnedRuntimeConflicts.remove(event.player.uniqueId) }

    /**
     * Returns quietly for offline players, a stopped service or a disabled module. Otherwise it
     * refreshes the tab first, then the sidebar.
     */
    private fun update(player: Player, force: Boolean = false) {
        if (!running || !player.isOnline || !config.getBoolean("enabled", true)) return
        val state = states.computeIfAbsent(player.uniqueId) { PlayerState() }
        val platform = if (floodgate.isBedrock(player.uniqueId)) "bedrock" else "java"
        val group = resolveGroup(player)
        // For example "java:vip". When it changes, every timestamp and cached placeholder is
        // dropped, so no value from the old group or platform carries over.
        val contextKey = "$platform:$group"
        val contextChanged = state.contextKey != contextKey
        if (contextChanged) { state.contextKey = contextKey; state.refreshedAt.clear(); state.placeholders.clear() }
        val refreshEverything = force || contextChanged
        // With no platforms.<platform> section, nothing is drawn or cleared for that player.
        val base = config.getConfigurationSection("platforms.$platform") ?: return
        val override = config.getConfigurationSection("groups.$group.$platform")
        // This check comes after the state is built, so clearing can compare against the last
        // values sent.
        if (yieldingToKnownPlugin) { clearOurPresentation(player, state); return }
        updateTab(player, state, base, override, group, platform, refreshEverything)
        updateScoreboard(player, state, base, override, group, platform, refreshEverything)
    }

    /**
     * Bedrock players, and everyone when tab.enabled is false, get their header and footer
     * cleared. The list name is left untouched.
     */
    private fun updateTab(player: Player, state: PlayerState, base: ConfigurationSection, override: ConfigurationSection?, group: String, platform: String, force: Boolean) {
        if (platform.equals("bedrock", true) || !config.getBoolean("tab.enabled", true)) { clearTab(player, state); return }
        var headerChanged = false
        var footerChanged = false

        // The interval is the smaller of the section interval and the animation interval when an
        // animation applies. For example, a section of 20 and animation of 10 give 10, so frames
        // are not skipped.
        val headerInterval = effectiveInterval(
            sectionInterval("tab.header"),
            tabAnimationInterval(override, base, "tab.header", "tab.header")
        )
        if (isDue(state, "tab.header", headerInterval, force)) {
            val header = animatedTabValue(override, base, "tab.header", "", "tab.header")
            val component = resolve(player, header, group, platform, headerInterval)
            headerChanged = component != state.header
            state.header = component
        }

        val footerInterval = effectiveInterval(
            sectionInterval("tab.footer"),
            tabAnimationInterval(override, base, "tab.footer", "tab.footer")
        )
        if (isDue(state, "tab.footer", footerInterval, force)) {
            val footer = animatedTabValue(override, base, "tab.footer", "", "tab.footer")
            val component = resolve(player, footer, group, platform, footerInterval)
            footerChanged = component != state.footer
            state.footer = component
        }

        // Header and footer are sent together only when either one changed. The unchanged one is
        // resent from the stored value, or empty if none is stored.
        if (headerChanged || footerChanged) {
            player.sendPlayerListHeaderAndFooter(state.header ?: Component.empty(), state.footer ?: Component.empty())
        }

        val nameInterval = effectiveInterval(
            sectionInterval("tab.player-name"),
            tabAnimationInterval(override, base, "tab.player-name", "tab.player-name")
        )
        // The template defaults to %player_name%. playerListName is set only when the resolved
        // component differs from the last one sent.
        if (isDue(state, "tab.player-name", nameInterval, force)) {
            val nameTemplate = animatedTabValue(override, base, "tab.player-name", "%player_name%", "tab.player-name")
            val component = resolve(player, nameTemplate, group, platform, nameInterval)
            if (component != state.listName) {
                player.playerListName(component)
                state.listName = component
            }
        }
    }

    /**
     * Requires the module and scoreboard flags and a profile whose scoreboardEnabled is true. A
     * null profile counts as disabled and hides the board.
     */
    private fun updateScoreboard(player: Player, state: PlayerState, base: ConfigurationSection, override: ConfigurationSection?, group: String, platform: String, force: Boolean) {
        val backend = scoreboardBackend ?: return
        val profile = userService.getProfile(player.uniqueId)
        if (!config.getBoolean("scoreboard.enabled", true) || profile?.scoreboardEnabled != true) {
            hideScoreboard(player, state)
            return
        }
        // While yielding to another sidebar controller, nothing below runs, so our board is not
        // redrawn over it.
        if (shouldYieldToRuntimeSidebar(player, state, backend, force)) return

        val selectionInterval = sectionInterval("scoreboard.selection")
        var selectionChanged = false
        // Conditions are re-evaluated only at the selection interval. Between runs the stored id
        // is reused. A null result stores a null id and hides the board.
        if (isDue(state, "scoreboard.selection", selectionInterval, force)) {
            val selected = selectScoreboard(player, base, override, group, platform, selectionInterval)
            selectionChanged = selected?.id != state.selectedScoreboardId
            state.selectedScoreboardId = selected?.id
            if (selected == null) { hideScoreboard(player, state); return }
        }
        // The layout is looked up again by its stored id on every run. If that id has been removed
        // from the config, the board hides.
        val selection = getScoreboard(base, override, state.selectedScoreboardId) ?: run { hideScoreboard(player, state); return }
        // A new selection, a forced refresh or a hidden board forces title and lines to resolve
        // now, whatever their timestamps say.
        val refreshSelected = force || selectionChanged || !state.scoreboardVisible
        var changed = false
        val titleInterval = effectiveInterval(
            localOrSectionInterval(selection, "title-refresh-interval-ticks", "scoreboard.title"),
            scoreboardAnimationInterval(selection, false)
        )
        if (isDue(state, "scoreboard.title", titleInterval, refreshSelected)) {
            val component = resolve(player, withScoreboardFont(scoreboardTitle(selection), true), group, platform, titleInterval)
            if (component != state.scoreboardTitle) { state.scoreboardTitle = component; changed = true }
        }
        val linesInterval = effectiveInterval(
            localOrSectionInterval(selection, "lines-refresh-interval-ticks", "scoreboard.lines"),
            scoreboardAnimationInterval(selection, true)
        )
        if (isDue(state, "scoreboard.lines", linesInterval, refreshSelected)) {
            // Lines are spaced and capped at 15 before resolving, so the font wrap and token
            // expansion apply to spacer lines too.
            val lines = spacedScoreboardLines(scoreboardLines(selection)).map { resolve(player, withScoreboardFont(it, false), group, platform, linesInterval) }
            if (lines != state.scoreboardLines) { state.scoreboardLines = lines; changed = true }
        }
        // Skips the send when nothing changed and the board is already shown. A hidden board is
        // always resent with the stored title and lines.
        if (!changed && state.scoreboardVisible) return
        // Any backend exception nulls the backend field. This switches the sidebar off for every
        // player for the rest of the run, and runtimeStatus reports the stored issue.
        runCatching { backend.update(player, state.scoreboardTitle, state.scoreboardLines) }.onSuccess { state.scoreboardVisible = true }.onFailure { e ->
            plugin.logger.severe("Se desactivó el scoreboard por un error del backend: ${e.message}")
            scoreboardBackendIssue = "El backend falló: ${e.message ?: "error sin detalle"}. Revisa la consola."
            scoreboardBackend = null
            state.scoreboardVisible = false
        }
    }

    /**
     * Candidates are sorted by ScoreboardSelectionComparator, and the first one whose conditions
     * match is chosen. Null means no layout applies.
     */
    private fun selectScoreboard(player: Player, base: ConfigurationSection, override: ConfigurationSection?, group: String, platform: String, placeholderInterval: Long): ScoreboardSelection? =
        scoreboardCandidates(base, override).sortedWith(ScoreboardSelectionComparator())
            .firstOrNull { matchesConditions(player, it, group, platform, placeholderInterval) }

    /**
     * Picks one candidate source by precedence. The global scoreboard.layouts comes first if it
     * yields any section. Next are per-platform scoreboards, merged by id from base and group
     * override. Last is a single legacy scoreboard section named "default".
     */
    private fun scoreboardCandidates(base: ConfigurationSection, override: ConfigurationSection?): List<ScoreboardSelection> {
        val configuredLayouts = config.getConfigurationSection("scoreboard.layouts")
        if (configuredLayouts != null) {
            val candidates = configuredLayouts.getKeys(false).mapNotNull { id ->
                configuredLayouts.getConfigurationSection(id)?.let { ScoreboardSelection(id, it, null, base, override, override?.getConfigurationSection("scoreboard")) }
            }
            if (candidates.isNotEmpty()) return candidates
        }

        val baseBoards = base.getConfigurationSection("scoreboards")
        val overrideBoards = override?.getConfigurationSection("scoreboards")
        // The linked set keeps base ids first, then ids only the override adds, with no
        // duplicates.
        val ids = linkedSetOf<String>().apply { baseBoards?.getKeys(false)?.let(::addAll); overrideBoards?.getKeys(false)?.let(::addAll) }

        if (ids.isEmpty()) {
            val legacy = base.getConfigurationSection("scoreboard") ?: return emptyList()
            return listOf(ScoreboardSelection("default", legacy, null, base, override, override?.getConfigurationSection("scoreboard")))
        }

        // An id defined only in the group override uses that section as its base, with no override
        // above it.
        return ids.mapNotNull { id ->
            val legacyBase = baseBoards?.getConfigurationSection(id)
            val platformOverride = overrideBoards?.getConfigurationSection(id)
            (legacyBase ?: platformOverride)?.let { selected ->
                ScoreboardSelection(id, selected, if (legacyBase != null) platformOverride else null,
                    base, override, override?.getConfigurationSection("scoreboard"))
            }
        }
    }

    /**
     * Rebuilds the candidate list on each call. A null id returns null without searching.
     */
    private fun getScoreboard(base: ConfigurationSection, override: ConfigurationSection?, id: String?): ScoreboardSelection? =
        id?.let { scoreboardCandidates(base, override).firstOrNull { it.id == id } }

    /**
     * A conditions key in the override replaces the base conditions entirely. The two are not
     * merged. With no conditions section, the layout always matches.
     */
    private fun matchesConditions(player: Player, selection: ScoreboardSelection, group: String, platform: String, interval: Long): Boolean {
        val conditions = (if (selection.override?.contains("conditions") == true) selection.override.getConfigurationSection("conditions") else selection.base.getConfigurationSection("conditions")) ?: return true
        // The singular key is appended to the list form, so "world" and "worlds" both count. A
        // world matches ignoring case.
        val worlds = conditions.getStringList("worlds").toMutableList().apply { conditions.getString("world")?.takeIf(String::isNotBlank)?.let(::add) }
        if (worlds.isNotEmpty() && worlds.none { it.equals(player.world.name, true) }) return false
        val platforms = conditions.getStringList("platforms").toMutableList().apply { conditions.getString("platform")?.takeIf(String::isNotBlank)?.let(::add) }
        // "*" accepts any platform. An empty list places no limit on platform.
        if (platforms.isNotEmpty() && platforms.none { it == "*" || it.equals(platform, true) }) return false
        // Every listed permission is required
        val permissions = conditions.getStringList("permissions").toMutableList().apply { conditions.getString("permission")?.takeIf(String::isNotBlank)?.let(::add) }
        if (permissions.any { !player.hasPermission(it) }) return false
        val expressions = conditions.getStringList("placeholders").toMutableList().apply { conditions.getString("placeholder")?.takeIf(String::isNotBlank)?.let(::add) }
        // Each expression has its tokens expanded through replace, using the cache, before
        // ScoreboardConditions judges it. An empty list passes.
        return expressions.all { ScoreboardConditions.matches(it) { expression -> replace(player, expression, group, platform, interval) } }
    }

    /**
     * Precedence is override animation, then the group platform's scoreboard animation. Next comes
     * the base animation, but only if no static title is set in the override or group section. The
     * base platform's animation applies only to the layout with id "default".
     */
    private fun scoreboardTitle(selection: ScoreboardSelection): String {
        val static = staticScoreboardTitle(selection)
        if (!animationsEnabled()) return static
        animationStrings(selection.override, "animations.title")?.let { return animationFrame(it) }
        animationStrings(selection.overridePlatform, "animations.scoreboard.title")?.let { return animationFrame(it) }
        if (selection.override?.contains("title") != true && selection.groupLegacy?.contains("title") != true) {
            animationStrings(selection.base, "animations.title")?.let { return animationFrame(it) }
            if (selection.id == "default") animationStrings(selection.basePlatform, "animations.scoreboard.title")?.let { return animationFrame(it) }
        }
        return static
    }

    /**
     * Uses the same precedence as the title, applied to multi-line frames, and falls back to the
     * static lines.
     */
    private fun scoreboardLines(selection: ScoreboardSelection): List<String> {
        val static = staticScoreboardLines(selection)
        if (!animationsEnabled()) return static
        animationFrames(selection.override, "animations.frames")?.let { return animationFrame(it) }
        animationFrames(selection.overridePlatform, "animations.scoreboard.frames")?.let { return animationFrame(it) }
        if (selection.override?.contains("lines") != true && selection.groupLegacy?.contains("lines") != true) {
            animationFrames(selection.base, "animations.frames")?.let { return animationFrame(it) }
            if (selection.id == "default") animationFrames(selection.basePlatform, "animations.scoreboard.frames")?.let { return animationFrame(it) }
        }
        return static
    }

    private fun staticScoreboardTitle(selection: ScoreboardSelection): String =
        selection.override?.getString("title") ?: selection.groupLegacy?.getString("title") ?: selection.base.getString("title") ?: "<aqua>AxoUtils</aqua>"

    /**
     * Checks with contains, so an explicit empty lines list in the override or group section still
     * wins and yields an empty board.
     */
    private fun staticScoreboardLines(selection: ScoreboardSelection): List<String> = when {
        selection.override?.contains("lines") == true -> selection.override.getStringList("lines")
        selection.groupLegacy?.contains("lines") == true -> selection.groupLegacy.getStringList("lines")
        else -> selection.base.getStringList("lines")
    }

    /**
     * The spacing setting is clamped to 0–3, and the output never exceeds 15 entries. For example,
     * lines A, B, C with spacing 1 give A, two spaces, B, four spaces, C.
     */
    private fun spacedScoreboardLines(lines: List<String>): List<String> {
        val spacing = config.getInt("scoreboard.line-spacing", 0).coerceIn(0, 3)
        if (spacing == 0) return lines.take(15)
        val spaced = mutableListOf<String>()
        lines.forEachIndexed { index, line ->
            if (spaced.size >= 15) return@forEachIndexed
            spaced += line
            // Spacer lines get different lengths so each one stays a distinct entry
            if (index < lines.lastIndex) repeat(spacing) {
                if (spaced.size < 15) spaced += " ".repeat(spaced.size + 1)
            }
        }
        return spaced
    }

    /**
     * The title reads scoreboard.title-font and lines read scoreboard.font. A blank setting leaves
     * the text unwrapped.
     */
    private fun withScoreboardFont(raw: String, title: Boolean): String {
        val font = config.getString(if (title) "scoreboard.title-font" else "scoreboard.font", "")?.trim().orEmpty()
        return if (font.isEmpty()) raw else "<font:$font>$raw</font>"
    }

    /**
     * Returns null when the path is missing or the list is empty, so callers fall through to the
     * next source.
     */
    private fun animationStrings(section: ConfigurationSection?, path: String): List<String>? =
        section?.getStringList(path)?.takeIf(List<String>::isNotEmpty)

    /**
     * Each frame must be a list of strings. Non-list entries and empty frames are skipped, and
     * null is returned when no frame remains.
     */
    private fun animationFrames(section: ConfigurationSection?, path: String): List<List<String>>? =
        section?.getList(path)?.mapNotNull { frame -> (frame as? List<*>)?.filterIsInstance<String>()?.takeIf(List<String>::isNotEmpty) }
            ?.takeIf(List<List<String>>::isNotEmpty)

    /**
     * Returns whether we are now yielding. In YIELD mode, a foreign owner makes the backend
     * relinquish the board and marks it hidden. In WARN mode it only logs, so the board keeps
     * being drawn.
     */
    private fun updateConflictState(player: Player, state: PlayerState, backend: ScoreboardBackend): Boolean {
        val foreign = backend.ownership(player) == ScoreboardOwnership.FOREIGN
        if (foreign) {
            if (warnedRuntimeConflicts.add(player.uniqueId)) {
                plugin.logger.warning("Se detectó otro controlador del sidebar para ${player.name}. Modo de conflicto: ${conflictMode().name.lowercase()}.")
            }
            if (conflictMode() == ConflictMode.YIELD) {
                backend.relinquish(player)
                state.scoreboardVisible = false
                state.yieldingToForeignSidebar = true
                return true
            }
        } else if (state.yieldingToForeignSidebar) {
            state.yieldingToForeignSidebar = false
            warnedRuntimeConflicts.remove(player.uniqueId)
            state.refreshedAt.keys.removeIf { it.startsWith("scoreboard.") }
        }
        return state.yieldingToForeignSidebar
    }

    /**
     * OFF and FORCE never inspect ownership. Between inspections, which run every 100 ticks by
     * default, the remembered yielding flag is returned.
     */
    private fun shouldYieldToRuntimeSidebar(player: Player, state: PlayerState, backend: ScoreboardBackend, force: Boolean): Boolean {
        val mode = conflictMode()
        if (mode == ConflictMode.OFF || mode == ConflictMode.FORCE) return false
        val inspectionInterval = config.getLong("conflicts.check-interval-ticks", 100L).coerceAtLeast(1L)
        if (!isDue(state, "scoreboard.conflict", inspectionInterval, force)) return state.yieldingToForeignSidebar
        return updateConflictState(player, state, backend)
    }

    /**
     * Runs once from start. It matches installed plugin names against the configured list, or the
     * defaults when that list is empty, ignoring case and excluding this plugin.
     */
    private fun detectKnownPluginConflicts() {
        val mode = conflictMode()
        if (mode == ConflictMode.OFF) return
        val configuredKnown = config.getStringList("conflicts.known-plugins").ifEmpty { DEFAULT_CONFLICT_PLUGINS }
        val present = Bukkit.getPluginManager().plugins
            .map { it.name }
            .filter { name -> name.equals(plugin.name, true).not() && configuredKnown.any { it.equals(name, true) } }
        if (present.isEmpty()) return
        plugin.logger.warning("Posible conflicto de TAB/sidebar detectado con: ${present.joinToString()}. Modo configurado: ${mode.name.lowercase()}.")
        // Only YIELD mode makes update step back. WARN and FORCE just log the match.
        yieldingToKnownPlugin = mode == ConflictMode.YIELD
        if (yieldingToKnownPlugin) plugin.logger.warning("AxoUtils cede el TAB y scoreboard para evitar que ambos plugins envíen datos simultáneamente.")
    }

    /**
     * The first condition that holds decides the message, so a disabled module hides every later
     * state.
     */
    fun runtimeStatus(): String = when {
        !config.getBoolean("enabled", true) -> "El módulo tab-scoreboard está desactivado en la configuración."
        !config.getBoolean("scoreboard.enabled", true) -> "El scoreboard está desactivado en tab-scoreboard.yml."
        scoreboardBackend == null -> scoreboardBackendIssue ?: "El backend del scoreboard no está disponible."
        yieldingToKnownPlugin -> "AxoUtils cedió el control por el modo de conflictos configurado."
        scheduler.isFolia -> "Scoreboard Folia activo mediante NMS/Netty nativo."
        else -> "Scoreboard Paper activo."
    }

    /**
     * Any value other than off, disabled, warn or force, including yield itself, selects YIELD.
     */
    private fun conflictMode(): ConflictMode = when (config.getString("conflicts.mode", "warn")?.lowercase()) {
        "off", "disabled" -> ConflictMode.OFF
        "warn" -> ConflictMode.WARN
        "force" -> ConflictMode.FORCE
        else -> ConflictMode.YIELD
    }

    /**
     * The backend is called only when we believe our board is shown. The visible flag is cleared
     * either way.
     */
    private fun hideScoreboard(player: Player, state: PlayerState) {
        if (state.scoreboardVisible) scoreboardBackend?.hide(player)
        state.scoreboardVisible = false
    }

    private fun clearOurPresentation(player: Player, state: PlayerState) { hideScoreboard(player, state); clearTab(player, state) }

    /**
     * Sends empty components only if a header or footer was set before. The player list name is
     * not reset.
     */
    private fun clearTab(player: Player, state: PlayerState) {
        if (state.header != null || state.footer != null) {
            player.sendPlayerListHeaderAndFooter(Component.empty(), Component.empty())
            state.header = null; state.footer = null
        }
    }

    /**
     * Not forced, so each section redraws only when isDue says its interval has passed.
     */
    private fun refreshAll() = Bukkit.getOnlinePlayers().forEach { player -> scheduler.runAt(player) { update(player) } }
    /**
     * Records the current clock whenever it returns true. A forced call always passes and restarts
     * the interval. For example, with interval 20 and last value 40, a clock of 55 gives false and
     * 60 gives true.
     */
    private fun isDue(state: PlayerState, key: String, interval: Long, force: Boolean): Boolean {
        val elapsed = clock.get(); val previous = state.refreshedAt[key]
        if (!force && previous != null && elapsed - previous < interval) return false
        state.refreshedAt[key] = elapsed
        return true
    }

    /**
     * Falls back to update-interval-ticks, default 20, and the result is at least 1.
     */
    private fun sectionInterval(path: String): Long =
        config.getLong("refresh.sections.$path", config.getLong("update-interval-ticks", 20L)).coerceAtLeast(1L)

    /**
     * Takes the first positive local value found in override, then group section, then base. A
     * zero or negative value falls through to the section interval.
     */
    private fun localOrSectionInterval(selection: ScoreboardSelection, localPath: String, sectionPath: String): Long =
        sequenceOf(selection.override, selection.groupLegacy, selection.base)
            .mapNotNull { section -> if (section?.contains(localPath) == true) section.getLong(localPath) else null }
            .firstOrNull { it > 0 } ?: sectionInterval(sectionPath)

    private fun effectiveInterval(sectionInterval: Long, animationInterval: Long?): Long =
        animationInterval?.let { minOf(sectionInterval, it) } ?: sectionInterval

    private fun animationInterval(): Long? = if (animationsEnabled()) config.getLong("animations.interval-ticks", 10L).coerceAtLeast(1L) else null

    /**
     * Follows animatedTabValue's precedence, so an interval is returned only when an animation
     * will actually be shown. A static value in the override suppresses the base animation.
     */
    private fun tabAnimationInterval(override: ConfigurationSection?, base: ConfigurationSection, staticPath: String, animationPath: String): Long? {
        if (!animationsEnabled()) return null
        if (animationStrings(override, "animations.$animationPath") != null) return animationInterval()
        if (override?.contains(staticPath) == true) return null
        return animationInterval().takeIf { animationStrings(base, "animations.$animationPath") != null }
    }

    /**
     * Follows the precedence of scoreboardTitle and scoreboardLines step by step. It returns the
     * animation interval only when the source that would supply the frame is an animation.
     */
    private fun scoreboardAnimationInterval(selection: ScoreboardSelection, lines: Boolean): Long? {
        if (!animationsEnabled()) return null
        val localPath = if (lines) "animations.frames" else "animations.title"
        val platformPath = if (lines) "animations.scoreboard.frames" else "animations.scoreboard.title"
        val hasLocal = if (lines) animationFrames(selection.override, localPath) != null else animationStrings(selection.override, localPath) != null
        if (hasLocal) return animationInterval()
        val hasPlatformOverride = if (lines) animationFrames(selection.overridePlatform, platformPath) != null else animationStrings(selection.overridePlatform, platformPath) != null
        if (hasPlatformOverride) return animationInterval()
        if (selection.override?.contains(if (lines) "lines" else "title") == true || selection.groupLegacy?.contains(if (lines) "lines" else "title") == true) return null
        val hasLocalBase = if (lines) animationFrames(selection.base, localPath) != null else animationStrings(selection.base, localPath) != null
        if (hasLocalBase) return animationInterval()
        if (selection.id != "default") return null
        val hasPlatformBase = if (lines) animationFrames(selection.basePlatform, platformPath) != null else animationStrings(selection.basePlatform, platformPath) != null
        return animationInterval().takeIf { hasPlatformBase }
    }

    /**
     * Animations are off unless the config turns them on.
     */
    private fun animationsEnabled(): Boolean =
        config.getBoolean("animations.enabled", false)

    /**
     * Precedence is override animation, then the override's static value, then base animation,
     * then a static value from override or base, then the fallback.
     */
    private fun animatedTabValue(
        override: ConfigurationSection?,
        base: ConfigurationSection,
        staticPath: String,
        fallback: String,
        animationPath: String
    ): String {
        if (!animationsEnabled()) return value(override, base, staticPath, fallback)
        animationStrings(override, "animations.$animationPath")?.let { return animationFrame(it) }
        if (override?.contains(staticPath) == true) return override.getString(staticPath, fallback) ?: fallback
        animationStrings(base, "animations.$animationPath")?.let { return animationFrame(it) }
        return value(override, base, staticPath, fallback)
    }

    /**
     * The frame index is (clock / interval) mod frame count. For example, clock 35, interval 10
     * and three frames give index 0. An empty list is never passed, because callers filter
     * empties.
     */
    private fun <T> animationFrame(frames: List<T>): T {
        val interval = config.getLong("animations.interval-ticks", 10L).coerceAtLeast(1L)
        return frames[((clock.get() / interval) % frames.size).toInt()]
    }
    private fun value(override: ConfigurationSection?, base: ConfigurationSection?, path: String, fallback: String): String =
        override?.getString(path) ?: base?.getString(path) ?: fallback

    /**
     * Picks the highest-priority group that the player matches by permission, by the primary group
     * from hookManager, or by a "*" group. Among equal priorities, the first in key order wins.
     * With no match the group is "default".
     */
    private fun resolveGroup(player: Player): String {
        val groups = config.getConfigurationSection("groups") ?: return "default"
        return groups.getKeys(false).mapNotNull { key -> val section = groups.getConfigurationSection(key) ?: return@mapNotNull null; val permission = section.getString("permission", "").orEmpty(); val configuredGroup = section.getString("luckperms-group", key) ?: key; val matches = (permission.isNotBlank() && player.hasPermission(permission)) || configuredGroup == "*" || hookManager.getPrimaryGroup(player)?.equals(configuredGroup, true) == true; if (matches) key to section.getInt("priority", 0) else null }.maxByOrNull { it.second }?.first ?: "default"
    }

    /**
     * Built-in tokens are replaced first. Each producer runs only if its token appears, and its
     * result goes through the per-player cache.
     */
    private fun replace(player: Player, raw: String, group: String, platform: String, defaultInterval: Long): String {
        var resolved = raw
        val values = linkedMapOf(
            "player_name" to { player.name },
            "player_displayname" to { Text.toLegacy(player.displayName()) },
            "group" to { group },
            "platform" to { platform },
            "online" to { Bukkit.getOnlinePlayers().size.toString() },
            "max_players" to { Bukkit.getMaxPlayers().toString() },
            "world" to { player.world.name },
            "health" to { player.health.toInt().toString() },
            "ping" to { player.ping.toString() },
            "balance" to { economyService.format(economyService.getBalance(player.uniqueId)) },
            "playtime" to { formatPlaytime(player.getStatistic(Statistic.PLAY_ONE_MINUTE)) },
            "date" to { DATE_FORMAT.format(LocalDateTime.now()) },
            "time" to { TIME_FORMAT.format(LocalDateTime.now()) },
            "x" to { player.location.blockX.toString() },
            "y" to { player.location.blockY.toString() },
            "z" to { player.location.blockZ.toString() },
            "server_name" to { config.getString("branding.name", "SURVIVAL CUSTOM") ?: "SURVIVAL CUSTOM" },
            "server_address" to { config.getString("branding.address", "play.tuservidor.net") ?: "play.tuservidor.net" },
            "discord" to { config.getString("branding.discord", "discord.gg/tu-servidor") ?: "discord.gg/tu-servidor" }
        )
        // Replacement follows the map's insertion order, and each token's value is cached under
        // its key.
        values.forEach { (key, producer) ->
            val token = "%$key%"
            if (resolved.contains(token)) resolved = resolved.replace(token, cachedPlaceholder(player, key, defaultInterval, producer))
        }
        // Every %...% token still left after the built-ins goes to hookManager.setPlaceholders and
        // is cached under a "papi:" key. The pattern excludes % and line breaks, so "%a% %b%"
        // gives two matches.
        resolved = PAPI_PATTERN.replace(resolved) { match -> val token = match.value; val key = token.removePrefix("%").removeSuffix("%"); cachedPlaceholder(player, "papi:$key", defaultInterval) { hookManager.setPlaceholders(player, token) } }
        return resolved
    }

    /**
     * Returns the stored value until its interval passes on the shared clock. Then it calls
     * producer and stamps the new value with the current clock.
     */
    private fun cachedPlaceholder(player: Player, cacheKey: String, defaultInterval: Long, producer: () -> String): String {
        val state = states.computeIfAbsent(player.uniqueId) { PlayerState() }
        val external = cacheKey.startsWith("papi:")
        val interval = placeholderInterval(cacheKey.removePrefix("papi:"), defaultInterval, external)
        val cached = state.placeholders[cacheKey]
        val elapsed = clock.get()
        if (cached != null && elapsed - cached.refreshedAt < interval) return cached.value
        val value = producer()
        state.placeholders[cacheKey] = CachedPlaceholder(value, elapsed)
        return value
    }

    /**
     * Looks up the bare key, then the %key% form, then papi-default or default, then the caller's
     * fallback. Numbers and numeric strings are accepted, and the result is at least 1.
     */
    private fun placeholderInterval(key: String, fallback: Long, external: Boolean): Long {
        val values = config.getConfigurationSection("refresh.placeholders")?.getValues(false).orEmpty()
        val configured = values[key] ?: values["%$key%"] ?: values[if (external) "papi-default" else "default"]
        return (when (configured) { is Number -> configured.toLong(); is String -> configured.toLongOrNull(); else -> null } ?: fallback).coerceAtLeast(1L)
    }

    private fun resolve(player: Player, raw: String, group: String, platform: String, interval: Long): Component =
        textResolver.parse(player, replace(player, raw, group, platform, interval))

    /**
     * The statistic is read as ticks, at 1200 ticks per minute. For example, 90000 ticks is 75
     * minutes, which gives "1h 15m".
     */
    private fun formatPlaytime(ticks: Int): String {
        val minutes = ticks / 1200L
        val hours = minutes / 60L
        val remainingMinutes = minutes % 60L
        return if (hours > 0) "${hours}h ${remainingMinutes}m" else "${remainingMinutes}m"
    }

    private enum class ConflictMode { OFF, WARN, YIELD, FORCE }

    /**
     * Non-Folia servers get the Bukkit backend. On Folia, a failure to build the native backend is
     * logged and stored, and null is returned.
     */
    private fun createScoreboardBackend(): ScoreboardBackend? {
        if (!scheduler.isFolia) return BukkitScoreboardBackend()
        return runCatching { NativeNmsScoreboardBackend() }
            .onFailure {
                scoreboardBackendIssue = "El backend NMS/Netty no pudo iniciar el scoreboard: ${it.message ?: "error sin detalle"}."
                plugin.logger.warning(scoreboardBackendIssue)
            }
            .onSuccess { scoreboardBackendIssue = null }
            .getOrNull()
    }

    /**
     * base is the chosen board section and override is the group's board with the same id.
     * basePlatform and overridePlatform are the platform sections, and groupLegacy is the group's
     * scoreboard section.
     */
    internal data class ScoreboardSelection(
        val id: String,
        val base: ConfigurationSection,
        val override: ConfigurationSection?,
        val basePlatform: ConfigurationSection,
        val overridePlatform: ConfigurationSection?,
        val groupLegacy: ConfigurationSection?
    )

    /**
     * refreshedAt is the clock value when value was produced.
     */
    private data class CachedPlaceholder(val value: String, val refreshedAt: Long)

    /**
     * Holds what was last sent to one player, plus the per-key timestamps and placeholder cache.
     * The maps are plain linked maps, touched from that player's scheduled tasks.
     */
    private data class PlayerState(
        var contextKey: String = "",
        var selectedScoreboardId: String? = null,
        var header: Component? = null,
        var footer: Component? = null,
        var listName: Component? = null,
        var scoreboardTitle: Component = Component.empty(),
        var scoreboardLines: List<Component> = emptyList(),
        var scoreboardVisible: Boolean = false,
        var yieldingToForeignSidebar: Boolean = false,
        val refreshedAt: MutableMap<String, Long> = linkedMapOf(),
        val placeholders: MutableMap<String, CachedPlaceholder> = linkedMapOf()
    )
    private companion object {
        /**
         * Configs whose config-version is below this value get the tab preset migration.
         */
        const val TAB_CONFIG_VERSION = 2

        /**
         * Matches any %...% run with no inner % or line break.
         */
        val PAPI_PATTERN = Regex("%[^%\\r\\n]+%")
        val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        /**
         * Used only when conflicts.known-plugins is empty, and compared ignoring case.
         */
        val DEFAULT_CONFLICT_PLUGINS = listOf("TAB", "FeatherBoard", "AnimatedScoreboard", "SimpleScore", "DeluxeHub", "TitleManager")
    }
}
