/*
 * Checks the TAB list and the sidebar on Paper through the lines the server prints for each
 * player's header, list name and sidebar. Tests edit modulos/tab-scoreboard.yml or add plug-in
 * folders, then start again, either through restart() or through startWith, which also loads the
 * extra folders. Resource-pack tags are resolved from the glyph files that writePacks writes, and
 * reload() returns only the output a reload event causes. TabWithoutPacksTest leaves the three
 * pack plug-ins out to check that the tags stay unresolved.
 */
package org.bralevan.axoutils

import com.nexomc.nexo.NexoPlugin
import com.nexomc.nexo.api.events.NexoItemsLoadedEvent
import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent
import java.io.File
import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent
import org.bukkit.Bukkit
import org.bukkit.event.Event
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import standin.CraftEnginePlugin
import standin.ItemsAdderPlugin
import standin.Out
import standin.StandinServer

/** TAB and scoreboard on Paper, with the shipped modulos/tab-scoreboard.yml. */
class TabTest : ServerTest() {
    /**
     * Throws a NullPointerException if Steve is not online.
     */
    private fun steve() = server.server().getPlayerExact("Steve")!!

    /** Header/footer, list name, sidebar with built-in and PlaceholderAPI values, refresh, group override. */
    @Test
    fun joinShowsTabListNameAndSidebarThatRefresh() {
        // 20 ticks let the first refresh draw every section before the output is checked.
        val out = run("join Steve", "tick 20")
        assertSaid(out, "[Steve tab]", "SURVIVAL")
        assertSaid(out, "[Steve tab]", "Conectados: 1/20")
        assertSaid(out, "[Steve listname] Steve")
        assertSaid(out, "[Steve sidebar] SURVIVAL:", "Jugador: Steve", "Rango: default", "Dinero: $0.00", "Zona AFK: Ninguna")
        // On Paper the player gets a board of his own; on Folia the main board stays.
        assertNotEquals(server.server().scoreboardManager.mainScoreboard, steve().scoreboard)
        assertSaid(run("vault deposit Steve 50", "tick 25"), "[Steve sidebar]", "Dinero: $50.00")
        // 45 ticks span more than two 20-tick refreshes, so the second player's join has shown up
        // in the online count.
        assertSaid(run("join Alex", "tick 45"), "[Steve sidebar]", "Conectados: 2/20")
        // The permission alone switches the list name to the group override's prefix at the next
        // refresh.
        assertSaid(run("perm Steve axoutils.tab.vip", "tick 10"), "[Steve listname] [VIP] Steve")
    }

    /** Off/on/toggle/status, kept over a rejoin; hiding restores the previous board. */
    @Test
    fun scoreboardCommandTurnsSidebarOffAndKeepsItOverRejoin() {
        run("join Steve", "tick 20")
        val status = run("Steve: /axoutils scoreboard status")
        assertSaid(status, "[Steve]", "Tu scoreboard está activado")
        assertSaid(status, "[Steve]", "Scoreboard Paper activo.")
        val off = run("Steve: /axoutils scoreboard off", "tick 5")
        assertSaid(off, "Scoreboard desactivado")
        assertSaid(off, "[Steve sidebar] (none)")
        // Turning the sidebar off gives the player the main board back.
        assertEquals(server.server().scoreboardManager.mainScoreboard, steve().scoreboard)
        // The off choice is stored, so no sidebar is drawn after quitting and joining again;
        // estado is accepted like status.
        val rejoin = run("quit Steve", "tick 5", "join Steve", "tick 20", "Steve: /axoutils scoreboard estado")
        assertNotSaid(rejoin, "[Steve sidebar]")
        assertSaid(rejoin, "[Steve]", "Tu scoreboard está desactivado")
        // toggle, desactivar and on each change the stored choice, and the sidebar appears or
        // clears within 5 ticks.
        assertSaid(run("Steve: /axoutils scoreboard toggle", "tick 5"), "[Steve sidebar] SURVIVAL:")
        assertSaid(run("Steve: /axoutils scoreboard desactivar", "tick 5"), "[Steve sidebar] (none)")
        assertSaid(run("Steve: /axoutils scoreboard on", "tick 5"), "[Steve sidebar] SURVIVAL:")
    }

    /** A Bedrock player gets the platforms.bedrock sidebar and no TAB header, footer or list name. */
    @Test
    fun bedrockPlayerGetsBedrockSections() {
        // The bedrock flag joins Alex as a Bedrock client, so his sidebar is the single
        // platforms.bedrock line, with its parts joined by slashes.
        val out = run("join Alex bedrock", "tick 20")
        assertSaid(out, "[Alex sidebar] SURVIVAL: Jugador: Alex / Dinero: $0.00 / Conectados: 1")
        assertNotSaid(out, "[Alex tab]")
        assertNotSaid(out, "[Alex listname]")
    }

    /** A known sidebar plug-in at start: warn keeps drawing, yield gives TAB and sidebar up. */
    @Test
    fun knownSidebarPluginWarnsOrYields() {
        // A folder whose plugin.yml is named TAB makes the server load a plug-in under that name,
        // which the module treats as a known sidebar plug-in.
        val tab = File(dir, "TAB").apply { mkdirs() }
        File(tab, "plugin.yml").writeText("name: TAB\nmain: standin.HookPlugin\nversion: 1\n")
        startWith(tab)
        val warn = run("join Steve", "tick 20", "Steve: /axoutils scoreboard status")
        assertSaid(warn, "[Steve sidebar] SURVIVAL:")
        assertSaid(warn, "[Steve]", "Scoreboard Paper activo.")
        val yml = File(dataFolder, "modulos/tab-scoreboard.yml")
        // Changes the stored mode from warn to yield; startWith below restarts the server so the
        // changed file is read.
        yml.writeText(yml.readText().replace("mode: warn", "mode: yield"))
        startWith(tab)
        val yielded = run("join Steve", "tick 20", "Steve: /axoutils scoreboard status")
        assertNotSaid(yielded, "[Steve sidebar]")
        assertNotSaid(yielded, "[Steve tab]")
        // In yield mode nothing is drawn, and the status reports that control was given up.
        assertSaid(yielded, "[Steve]", "cedió el control")
    }

    /** Resource-pack tags resolve, and each plug-in's reload event redraws them at once. */
    @Test
    fun resourcePackTagsResolveAndReloadEventsRefreshThem() {
        // writePacks changes the config and glyph files on disk, and restart makes the plug-ins
        // read them.
        writePacks(dataFolder)
        restart()
        // Each tag is resolved from its file: $ from ItemsAdder, <3 from Nexo, and B from
        // CraftEngine, which is row 0, column 1 of [AB, CD].
        assertSaid(run("join Steve", "tick 20"), "[Steve tab]", "IA[$] NX[<3] CE[B]")
        val packs = dataFolder.parentFile
        // The file is rewritten and the plug-in re-enabled before the event is fired, so only the
        // event can make the footer pick up the new glyph.
        File(packs, "ItemsAdder/font_images.yml").writeText("\"axo:coin\": \"€\"\n")
        ItemsAdderPlugin.get()!!.onEnable()
        assertSaid(reload(ItemsAdderLoadDataEvent(ItemsAdderLoadDataEvent.Cause.RELOAD)), "[Steve tab]", "IA[€] NX[<3] CE[B]")
        File(packs, "Nexo/glyphs.yml").writeText("heart: \"♥\"\n")
        NexoPlugin.instance().onEnable()
        assertSaid(reload(NexoItemsLoadedEvent()), "[Steve tab]", "IA[€] NX[♥] CE[B]")
        File(packs, "CraftEngine/images.yml").writeText("\"axo:icons\": [\"XY\"]\n")
        CraftEnginePlugin.get()!!.onEnable()
        // After the images file becomes [XY], row 0, column 1 gives Y.
        assertSaid(reload(CraftEngineReloadEvent()), "[Steve tab]", "IA[€] NX[♥] CE[Y]")
    }

    /** A group override's priority chooses the board before the base priority. */
    @Test
    fun groupOverridePriorityChoosesTheBoard() {
        val file = File(dataFolder, "modulos/tab-scoreboard.yml")
        // Adds a board otro with priority 5 below principal's 10, and an entry under java that
        // raises otro to 20; OTRO must then be drawn, so the override's priority decides before
        // the base one.
        file.writeText(file.readText()
            .replace("    scoreboards:\n      principal:\n", "    scoreboards:\n      otro:\n        priority: 5\n        title: OTRO\n        lines: [x]\n      principal:\n        priority: 10\n")
            .replace("    java:\n      tab:\n", "    java:\n      scoreboards:\n        otro:\n          priority: 20\n      tab:\n"))
        // /axoutils reload reads the edited file without a restart, and the permission is granted
        // before the 40 ticks of refreshes.
        assertSaid(run("/axoutils reload", "join Steve", "perm Steve axoutils.tab.vip", "tick 40"), "[Steve sidebar] OTRO:")
    }

    /** What a reload event and one more tick print (the sections themselves are due only every 20). */
    private fun reload(event: Event): List<String> {
        // Out.lines() is the whole printed history; taking its size first lets only the lines
        // after the event be returned.
        val from = Out.lines().size
        Bukkit.getPluginManager().callEvent(event)
        // One tick is enough only if the event redraws at once, because the regular sections are
        // due only every 20 ticks.
        run("tick 1")
        return Out.lines().drop(from)
    }

    /**
     * Works like start, but passes extra plug-in folders to load beside AxoUtils; the same dir
     * keeps the data folder between starts.
     */
    private fun startWith(vararg extra: File) {
        server.stop()
        server = StandinServer.start(dir, FOLIA, without, File(AxoUtils::class.java.protectionDomain.codeSource.location.toURI()), *extra)
    }

    companion object {
        /** The shipped config with one resource-pack tag of each kind in the footer, and the three glyph tables. */
        fun writePacks(dataFolder: File) {
            // Starts from the shipped config in the resources and puts the three tags at the start
            // of the footer.
            val shipped = TabTest::class.java.getResource("/modulos/tab-scoreboard.yml")!!.readText()
            File(dataFolder, "modulos").mkdirs()
            File(dataFolder, "modulos/tab-scoreboard.yml").writeText(shipped.replace("footer: \"", "footer: \"IA[<itemsadder:axo:coin>] NX[<glyph:heart>] CE[<image:axo:icons:0:1>]"))
            val packs = dataFolder.parentFile
            // The glyph files go in each pack plug-in's own folder, beside the AxoUtils data
            // folder under plugins.
            File(packs, "ItemsAdder").mkdirs(); File(packs, "ItemsAdder/font_images.yml").writeText("\"axo:coin\": \"$\"\n")
            File(packs, "Nexo").mkdirs(); File(packs, "Nexo/glyphs.yml").writeText("heart: \"<3\"\n")
            File(packs, "CraftEngine").mkdirs(); File(packs, "CraftEngine/images.yml").writeText("\"axo:icons\": [\"AB\", \"CD\"]\n")
        }
    }
}

/** Without the resource-pack plug-ins the tags are left as written. */
class TabWithoutPacksTest : ServerTest() {
    /**
     * These names go to StandinServer.start, so these three plug-ins are not loaded.
     */
    override val without = setOf("ItemsAdder", "Nexo", "CraftEngine")

    /**
     * The files are written before the first start, since this test never restarts.
     */
    override fun prepare(dataFolder: File) = TabTest.writePacks(dataFolder)

    @Test
    fun tagsStayAsWritten() {
        // Without the plug-ins, the footer shows each tag exactly as writePacks wrote it.
        assertSaid(run("join Steve", "tick 20"), "[Steve tab]", "IA[<itemsadder:axo:coin>] NX[<glyph:heart>] CE[<image:axo:icons:0:1>]")
    }
}
