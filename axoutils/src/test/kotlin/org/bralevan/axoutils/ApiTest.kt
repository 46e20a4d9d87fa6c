/*
 * Tests the public API that AxoUtilsProvider returns: money, homes, warps, item names and AFK zone
 * queries. It checks that the API is withdrawn once the server stops. Listener classes record the
 * economy, home and module-state events in the order they fire. One test builds a separate plug-in
 * jar and runs it in another JVM, which proves that a dependent plug-in can hear AxoUtils events.
 */
package org.bralevan.axoutils

import java.io.File
import java.lang.reflect.Proxy
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import org.bralevan.axoutils.api.AxoUtilsProvider
import org.bralevan.axoutils.api.events.AxoEconomyTransactionEvent
import org.bralevan.axoutils.api.events.AxoHomeChangeEvent
import org.bralevan.axoutils.api.events.AxoUtilsModuleStateChangeEvent
import org.bukkit.Material
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.RegisteredListener
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** AxoUtilsProvider, its calls, the three events, and the API withdrawn on disable. */
class ApiTest : ServerTest() {
    /**
     * Registers test listeners under the AxoUtils plug-in. The !! fails the test if AxoUtils is
     * not loaded.
     */
    private fun listen(listener: Listener) =
        server.server().pluginManager.registerEvents(listener, server.server().pluginManager.getPlugin("AxoUtils")!!)

    private fun uuid(name: String) = server.server().getPlayerExact(name)!!.uniqueId

    @Test
    fun apiAnswersFromTheServicesUntilDisable() {
        run("join Steve", "tick 20", "op Steve", "Steve: /sethome casa", "Steve: /setwarp plaza")
        val api = AxoUtilsProvider.get()
        val steve = server.server().getPlayerExact("Steve")!!
        assertEquals("Steve", api.getUserProfile(steve.uniqueId)!!.name)
        // 50 in, then 20 out, leaves 30. The withdrawal of 100 exceeds that, so it returns false
        // and the balance stays 30.
        assertTrue(api.deposit(steve.uniqueId, 50.0))
        assertTrue(api.withdraw(steve.uniqueId, 20.0))
        assertFalse(api.withdraw(steve.uniqueId, 100.0))
        assertEquals(30.0, api.getBalance(steve.uniqueId))
        assertSaid(run("Steve: /balance"), "[Steve]", "30.00")
        assertEquals(listOf("casa"), api.getHomes(steve.uniqueId).map { it.name })
        assertEquals(listOf("plaza"), api.getWarps().map { it.name })
        assertEquals("Diamond Sword", api.getItemName(Material.DIAMOND_SWORD))
        assertFalse(api.isInAfkZone(steve))
        assertNull(api.getAfkZone(steve))
        assertEquals(0, api.getAfkTimeSpent(steve))
        // Counts only the ■ characters, so the bar at zero AFK time must be 10 squares long
        // whatever its colours.
        assertEquals(10, Regex("■").findAll(api.getAfkProgressBar(steve)).count())
        server.stop()
        // Once the server stops, the provider no longer hands out the API and throws
        // IllegalStateException instead.
        assertThrows(IllegalStateException::class.java) { AxoUtilsProvider.get() }
    }

    class EconomyEvents : Listener {
        val seen = mutableListOf<AxoEconomyTransactionEvent>()

        @EventHandler
        fun on(event: AxoEconomyTransactionEvent) {
            seen += event
            // Any transaction of exactly 13 is cancelled, which lets the test see each kind of
            // call refused.
            if (event.amount == 13.0) event.isCancelled = true
        }
    }

    @Test
    fun economyEventBeforeEachTransactionAndCancelStopsIt() {
        run("join Steve", "join Alex", "tick 20")
        val events = EconomyEvents().also(::listen)
        val api = AxoUtilsProvider.get()
        val steve = uuid("Steve")
        val alex = uuid("Alex")
        assertTrue(api.deposit(steve, 40.0))
        // Each refused call still fires its event first. The five recorded types are deposit 40,
        // deposit 13, withdraw 13, pay 13 and pay 5, and only the first and last change any
        // balance.
        assertFalse(api.deposit(steve, 13.0))
        assertFalse(api.withdraw(steve, 13.0))
        assertSaid(run("Steve: /pay Alex 13"), "[Steve]", "No se pudo completar")
        run("Steve: /pay Alex 5")
        assertEquals(35.0, api.getBalance(steve))
        assertEquals(5.0, api.getBalance(alex))
        assertEquals(listOf(AxoEconomyTransactionEvent.Type.DEPOSIT, AxoEconomyTransactionEvent.Type.DEPOSIT,
            AxoEconomyTransactionEvent.Type.WITHDRAW, AxoEconomyTransactionEvent.Type.TRANSFER, AxoEconomyTransactionEvent.Type.TRANSFER),
            events.seen.map { it.type })
        val pay = events.seen.last()
        // balanceBefore is Steve's 40, because none of the cancelled calls touched it. After the
        // pay, Steve has 35 and Alex has 5.
        assertEquals(listOf(steve, alex, 5.0, 40.0), listOf(pay.source, pay.target, pay.amount, pay.balanceBefore))
    }

    class HomeEvents : Listener {
        val seen = mutableListOf<String>()

        @EventHandler
        fun on(event: AxoHomeChangeEvent) {
            seen += "${event.action} ${event.home.name}"
        }
    }

    @Test
    fun homeEventOnCreateUpdateAndDelete() {
        run("join Steve", "tick 20")
        val events = HomeEvents().also(::listen)
        // Setting the same name twice gives CREATED then UPDATED. Deleting a missing home fires
        // nothing, so only three events are recorded.
        run("Steve: /sethome casa", "Steve: /sethome casa", "Steve: /delhome casa", "Steve: /delhome casa")
        assertEquals(listOf("CREATED casa", "UPDATED casa", "DELETED casa"), events.seen)
    }

    /** A plug-in jar of its own with depend: [AxoUtils], on the console as a person starts it, hears home changes. */
    @Test
    fun pluginInItsOwnJarHearsHomeChanges() {
        // The in-process server is stopped so the child JVM below can start its own server in the
        // same folder.
        server.stop()
        val classes = File(AxoUtils::class.java.protectionDomain.codeSource.location.toURI())
        val testClasses = File(HomeEcho::class.java.protectionDomain.codeSource.location.toURI())
        // Its file name sorts before AxoUtils' folder; only AxoUtils' folder holds AxoUtils' classes.
        classes.copyRecursively(File(dir, "plugins/axoutils"))
        // The jar holds only plugin.yml and the HomeEcho class file. AxoUtils is copied as a
        // folder next to it.
        JarOutputStream(File(dir, "plugins/HomeEcho.jar").outputStream()).use { jar ->
            jar.putNextEntry(JarEntry("plugin.yml"))
            jar.write("name: HomeEcho\nversion: 1\nmain: ${HomeEcho::class.java.name}\ndepend: [AxoUtils]\n".toByteArray())
            jar.putNextEntry(JarEntry(HomeEcho::class.java.name.replace('.', '/') + ".class"))
            jar.write(File(testClasses, HomeEcho::class.java.name.replace('.', '/') + ".class").readBytes())
        }
        // AxoUtils' classes and the test classes are taken off the child's class path, so the
        // child can load them only as plug-ins from the plugins folder. The surefire property is
        // used when it is set, and java.class.path otherwise.
        val path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)
            .filter { File(it) != classes && File(it) != testClasses }.joinToString(File.pathSeparator)
        // The child runs standin.Main on the same folder, and its error output is merged into the
        // output read below.
        val console = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-Dbstats.relocatecheck=false", "-cp", path,
            "standin.Main", "--dir", dir.path)
            .redirectErrorStream(true).start()
        // The script ends with "stop", and closing stdin here lets the child finish. readLines
        // then blocks until the child's output ends.
        console.outputStream.bufferedWriter().use { it.write("join Steve\ntick 20\nSteve: /sethome casa\nstop\n") }
        assertSaid(console.inputStream.bufferedReader().readLines(), "[console] HomeEcho heard CREATED casa")
    }

    @Test
    fun moduleStateEventOnEnableAndDisable() {
        val seen = mutableListOf<String>()
        // A plug-in of the test, always on, so its listener hears the enable of the next start too.
        val owner = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Plugin::class.java)) { self, method, args ->
            when (method.name) {
                "isEnabled" -> true
                "equals" -> self === args[0]
                "hashCode" -> 0
                else -> null
            }
        } as Plugin
        val listener = object : Listener {}
        val handlers = AxoUtilsModuleStateChangeEvent.getHandlerList()
        // Registered straight on the event's handler list, outside any plug-in manager, so
        // stopping AxoUtils does not remove this listener.
        handlers.register(RegisteredListener(listener, { _, e ->
            (e as AxoUtilsModuleStateChangeEvent).let { seen += "${it.moduleId} ${it.enabled}" }
        }, EventPriority.NORMAL, owner, false))
        try {
            restart()
            // restart fires a disable event for each module and then an enable event, and warp is
            // enabled right after teleport.
            assertTrue(seen.containsAll(listOf("teleport false", "tab-scoreboard false", "teleport true", "kits-ffa true")), seen.toString())
            assertEquals(seen.indexOf("teleport true") + 1, seen.indexOf("warp true"))
            assertNotNull(AxoUtilsProvider.get())
        } finally {
            // In finally, so the listener does not reach into later tests even when an assertion
            // fails.
            HandlerList.unregisterAll(listener)
        }
    }
}

/** A plug-in of its own that ApiTest puts in a jar: it says each home change it hears. */
class HomeEcho : JavaPlugin(), Listener {
    /**
     * HomeEcho registers itself as a listener. Each home change it hears is sent to the console,
     * where the child JVM's output shows it.
     */
    override fun onEnable() = server.pluginManager.registerEvents(this, this)

    @EventHandler
    fun on(event: AxoHomeChangeEvent) = server.consoleSender.sendMessage("HomeEcho heard ${event.action} ${event.home.name}")
}
