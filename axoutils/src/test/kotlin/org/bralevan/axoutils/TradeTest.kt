package org.bralevan.axoutils

import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** Raw slot 81 is the first hotbar slot below the 54-slot trade menu. The one who accepts is player 1 (left side, confirm 45). */
class TradeTest : ServerTest() {
    private fun p(name: String): Player = server.server().getPlayerExact(name)!!

    private fun count(name: String, material: Material) = p(name).inventory.contents.filterNotNull().filter { it.type == material }.sumOf { it.amount }

    /** Steve asks, Alex answers with /trade Steve (the crossing request), Steve puts his hotbar stack in slot 5. */
    private fun openTrade(): Inventory {
        run("Steve: /trade Alex", "Alex: /trade Steve", "click Steve 81", "click Steve 5")
        return p("Steve").openInventory.topInventory
    }

    /** The request with [ACEPTAR], its expiry after 30 s, no trading with yourself. */
    @Test
    fun requestIsSentAndExpires() {
        run("join Steve", "join Alex", "tick 20")
        val out = run("Steve: /trade Alex")
        assertSaid(out, "[Steve]", "Solicitud de intercambio enviada a Alex")
        assertSaid(out, "[Alex]", "Steve te ha enviado una solicitud de intercambio.", "[ACEPTAR]")
        assertNotSaid(run("tick 590"), "ha expirado")
        assertSaid(run("tick 10"), "[Steve]", "La solicitud de intercambio hacia Alex ha expirado.")
        assertSaid(run("Alex: /trade Steve"), "[Alex]", "Solicitud de intercambio enviada a Steve")
        assertSaid(run("Steve: /trade Steve"), "[Steve]", "No puedes intercambiar contigo mismo")
    }

    /** Accept opens one shared menu; own offer area only; confirm, reset on change, 3-2-1 and swap. */
    @Test
    fun acceptOfferConfirmAndSwap() {
        run("join Steve", "join Alex", "give Steve DIAMOND 5", "give Alex EMERALD 3", "tick 20", "Steve: /trade Alex")
        val open = run("Alex: /trade Steve")
        assertSaid(open, "[Steve menu", "Intercambio")
        assertSaid(open, "[Alex menu", "Intercambio")
        val top = p("Steve").openInventory.topInventory
        assertSame(top, p("Alex").openInventory.topInventory)
        run("click Steve 81", "click Steve 0")
        assertNull(top.getItem(0))
        run("click Steve 5", "click Alex 81", "click Alex 3")
        assertEquals(Material.DIAMOND, top.getItem(5)?.type)
        assertEquals(Material.EMERALD, top.getItem(3)?.type)
        run("click Steve 53", "click Steve 45")
        assertEquals(Material.LIME_TERRACOTTA, top.getItem(53)?.type)
        assertEquals(Material.RED_TERRACOTTA, top.getItem(45)?.type)
        run("click Alex 3", "click Alex 3")
        assertEquals(Material.RED_TERRACOTTA, top.getItem(53)?.type)
        run("click Steve 53", "click Alex 45", "tick 1")
        assertEquals(Material.EMERALD, top.getItem(40)?.type)
        assertNotSaid(run("tick 50"), "Intercambio completado")
        assertSaid(run("tick 15"), "[Steve]", "¡Intercambio completado con Alex con éxito!")
        assertEquals(listOf(3, 0, 5, 0), listOf(count("Steve", Material.EMERALD), count("Steve", Material.DIAMOND), count("Alex", Material.DIAMOND), count("Alex", Material.EMERALD)))
    }

    /** The barrier, closing, quitting or dying cancels and gives the offer back. */
    @Test
    fun cancelByButtonCloseQuitOrDeathReturnsItems() {
        run("join Steve", "join Alex", "give Steve DIAMOND 5", "tick 20")
        for (way in listOf("click Alex 49", "close Alex", "quit Alex", "kill Alex")) {
            openTrade()
            assertEquals(0, count("Steve", Material.DIAMOND), way)
            assertSaid(run(way), "[Steve]", "El intercambio fue cancelado")
            assertEquals(5, count("Steve", Material.DIAMOND), way)
            if (way == "quit Alex") run("join Alex", "tick 20")
        }
    }

    /** The dying player's offer goes into his death drops. */
    @Test
    fun deathDropsTheDyingPlayersOffer() {
        run("join Steve", "join Alex", "give Steve DIAMOND 5", "give Alex EMERALD 2", "tick 20")
        openTrade()
        run("click Alex 81", "click Alex 3", "kill Alex")
        val drops = server.server().getWorld("world")!!.entities.filterIsInstance<org.bukkit.entity.Item>()
        assertEquals(listOf(Material.EMERALD to 2), drops.map { it.itemStack.type to it.itemStack.amount })
    }

    /** The countdown's task ends with its trade instead of staying scheduled. */
    @Test
    fun countdownTaskEndsWithItsTrade() {
        run("join Steve", "join Alex", "give Steve DIAMOND 5", "tick 20")
        openTrade()
        val before = queuedTasks()
        run("click Steve 53", "click Alex 45", "tick 30", "click Steve 49", "tick 60")
        assertEquals(5, count("Steve", Material.DIAMOND))
        assertEquals(before, queuedTasks())
    }

    private fun queuedTasks(): Int {
        val scheduler = server.server().scheduler
        val probe = scheduler.runTaskLater(server.server().pluginManager.getPlugin("AxoUtils")!!, Runnable {}, 1000L)
        probe.cancel()
        return (1 until probe.taskId).count(scheduler::isQueued)
    }
}
