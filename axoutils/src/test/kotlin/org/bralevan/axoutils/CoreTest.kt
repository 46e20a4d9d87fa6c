/*
 * Checks behaviour that spans the whole plug-in through scripted lines passed to run, which covers
 * joins, ticks, chat and commands typed by a player or the console, and direct calls on the test
 * server. Most tests follow one order: a player joins, then twenty ticks pass before any of his
 * commands. Tests that edit files under dataFolder then call /axoutils reload or restart() so that
 * the server reads the new values. Assertions are made on the collected output lines, or on Bukkit
 * state read back through server.server().
 */
package org.bralevan.axoutils

import java.io.File
import org.bukkit.Bukkit
import org.bukkit.Material
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Language, command rules, permissions, menus, hooks and /axoutils reload. */
class CoreTest : ServerTest() {
    /** A change made just before stop is saved, as the plug-in is disabled before the players leave. */
    @Test
    fun changeJustBeforeStopSurvivesRestart() {
        // /god is toggled just before restart(), so the damage of 5 after the rejoin only leaves
        // full health if that toggle was stored.
        run("join Steve", "op Steve", "tick 20", "Steve: /god")
        restart()
        run("join Steve", "tick 20", "damage Steve 5")
        // With god mode lost, the hit of 5 would leave health below 20.0.
        assertEquals(20.0, server.server().getPlayerExact("Steve")!!.health)
    }

    /** After a restart a returning player is no first join, stays op and comes back where he left. */
    @Test
    fun returningPlayerAfterRestart() {
        // The move to block 30 64 30 sets the position that the restart has to keep.
        assertSaid(run("join Steve", "op Steve", "tick 20", "move Steve 30 64 30"), "primera vez")
        restart()
        assertNotSaid(run("join Steve", "tick 20"), "primera vez")
        val steve = server.server().getPlayerExact("Steve")!!
        assertTrue(steve.isOp && steve.hasPlayedBefore())
        // The expected 30 is the blockX of the move made before the restart.
        assertEquals(30, steve.location.blockX)
    }

    @Test
    fun missingPermissionAndConsoleOnPlayerCommand() {
        // One run holds three refusals: Steve lacks the nodes for reload and for setwarp, and the
        // console sends /spawn, which only a player may use.
        val out = run("join Steve", "tick 20", "Steve: /axoutils reload", "Steve: /setwarp casa", "/spawn")
        assertSaid(out, "[Steve]", "AxoUtils »", "No tienes permiso para usar este comando.")
        assertSaid(out, "[console]", "Este comando solo puede usarlo un jugador.")
        // The two expected messages end in "comando.", so no output line may contain "command.".
        assertNotSaid(out, "command.")
    }

    @Test
    fun cooldownFromFileAfterUseAndBypassNodes() {
        // The 30-second cooldown is written before the reload so that the reload reads it.
        File(dataFolder, "modulos/cooldowns.yml").writeText("sethome: 30\n")
        run("join Steve", "tick 20", "/axoutils reload")
        assertSaid(run("Steve: /sethome casa"), "[Steve]", "guardado")
        // No ticks pass between the two /sethome calls, so the second one falls inside the 30
        // seconds.
        assertSaid(run("Steve: /sethome casa"), "[Steve]", "Debes esperar", "segundos")
        // Otro comando sin entrada no tiene espera.
        assertNotSaid(run("Steve: /msgtoggle", "Steve: /msgtoggle"), "Debes esperar")
        // The per-command bypass node lifts the wait; the next line takes it away and grants the
        // wider axoutils.bypass.cooldown, so either node alone is enough.
        assertSaid(run("perm Steve axoutils.bypass.cooldown.sethome", "Steve: /sethome casa"), "[Steve]", "guardado")
        assertSaid(run("perm Steve axoutils.bypass.cooldown.sethome false", "perm Steve axoutils.bypass.cooldown", "Steve: /sethome casa"), "[Steve]", "guardado")
    }

    @Test
    fun englishAfterReloadWithItsPrefixEverywhere() {
        for (path in listOf("config.yml", "lang/es_ES.yml", "lang/en_US.yml", "modulos/cooldowns.yml", "economy/prices.yml", "warps.yml")) {
            // File.length is 0 for a file that does not exist, so this assertion fails for a
            // missing file as well as an empty one.
            assert(File(dataFolder, path).length() > 0) { "$path vacío" }
        }
        val config = File(dataFolder, "config.yml")
        config.writeText(config.readText().replace("lang: es_ES", "lang: en_US"))
        val en = File(dataFolder, "lang/en_US.yml")
        // (?m) makes ^ and $ match at line breaks, and replaceFirst changes only the first
        // top-level prefix line.
        en.writeText(en.readText().replaceFirst(Regex("(?m)^prefix: .*$"), "prefix: \"EN> \""))
        // The console refusal has to carry the new en_US prefix right after the reload.
        assertSaid(run("/axoutils reload", "/spawn"), "[console]", "EN> ", "Only a player")
        val out = run("join Steve", "tick 20", "Steve: /r hola", "Steve: /sethome casa")
        // ChatService y HomeService toman el prefijo del idioma elegido.
        assertSaid(out, "[Steve]", "EN> ", "responder")
        assertSaid(out, "[Steve]", "EN> ", "casa")
        assertNotSaid(out, "AxoUtils »")
    }

    @Test
    fun adminGroupGrantsTheNodesItsCommandsCheck() {
        // Only axoutils.admin is granted, so none of the four commands may answer with a refusal.
        val out = run("join Steve", "tick 20", "perm Steve axoutils.admin", "Steve: /setwarp plaza", "Steve: /delwarp plaza",
            "Steve: /clearinventory -f", "Steve: /killall items")
        assertNotSaid(out, "No tienes permiso")
        val steve = server.server().getPlayerExact("Steve")!!
        // Each of these nodes has to be implied by axoutils.admin alone.
        for (node in listOf("axoutils.warps.admin", "axoutils.utility.clearinventory", "axoutils.admin.killall")) assert(steve.hasPermission(node)) { node }
        // Alex lacks the admin node, so /killall is refused.
        assertSaid(run("join Alex", "tick 20", "Alex: /killall items"), "[Alex]", "No tienes permiso")
    }

    @Test
    fun reloadReappliesFilesAndTabCompletesByPermission() {
        run("join Steve", "tick 20")
        val steve = server.server().getPlayerExact("Steve")!!
        // Before op, completing "axoutils " offers only "scoreboard", so reload is hidden from him
        // until the op on the next line.
        assertEquals(listOf("scoreboard"), Bukkit.getCommandMap().tabComplete(steve, "axoutils "))
        run("op Steve")
        assertEquals(listOf("reload"), Bukkit.getCommandMap().tabComplete(steve, "axoutils re"))
        assertEquals(listOf("on", "off"), Bukkit.getCommandMap().tabComplete(steve, "axoutils scoreboard o"))
        assertSaid(run("Steve: /axoutils reload"), "[Steve]", "recargad")
    }

    @Test
    fun menuClickIsCancelledAndRunsTheItemsAction() {
        run("join Steve", "tick 20", "Steve: /sethome casa", "Steve: /homes")
        // Slot 10 of the /homes menu holds the home just set, and the 80 ticks cover the wait
        // before travel.
        val out = run("click Steve 10", "tick 80")
        assertSaid(out, "[Steve]", "Serás teletransportado")
        // The bed icon must not end up in his inventory, which shows that the click was cancelled.
        assertFalse(server.server().getPlayerExact("Steve")!!.inventory.contains(Material.RED_BED))
    }

    @Test
    fun hooksFillPlaceholdersAndLuckPermsGroupInChat() {
        // Without a group the default format shows the balance placeholder as 0.00$; after "group
        // Steve admin" the group format shows [Admin].
        assertSaid(run("join Steve", "tick 20", "Steve: hola"), "[console]", "[0.00$] Steve: hola")
        assertSaid(run("group Steve admin", "Steve: hola"), "[console]", "[Admin] Steve: hola")
    }

    /** A disable and enable with Steve online loads his stored profile. */
    @Test
    fun enableWithPlayerOnlineLoadsTheProfile() {
        // The 500 is deposited through Vault before the plug-in is disabled and enabled again
        // while Steve stays online.
        run("join Steve", "tick 20", "vault deposit Steve 500")
        val manager = server.server().pluginManager
        val plugin = manager.getPlugin("AxoUtils")!!
        manager.disablePlugin(plugin)
        manager.enablePlugin(plugin)
        assertSaid(run("tick 20", "vault balance Steve"), "Steve balance: 500.0")
    }
}
