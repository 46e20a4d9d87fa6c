/*
 * Scripts Steve with items and checks /sell in hand and whole-inventory modes, the sell menu with
 * its deposit area and buttons, and the balance after each sale. The prices used are 50 for
 * DIAMOND and 0.1 for COBBLESTONE, with STICK unpriced.
 */
package org.bralevan.axoutils

import java.io.File
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.PlayerInventory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** /sell, its menu and the prices in economy/prices.yml (DIAMOND 50, COBBLESTONE 0.1). */
class SellTest : ServerTest() {
    private fun inv(): PlayerInventory = server.server().getPlayerExact("Steve")!!.inventory

    /**
     * storageContents excludes armour and off-hand, so items there are not counted.
     */
    private fun count(material: Material) = inv().storageContents.filterNotNull().filter { it.type == material }.sumOf { it.amount }

    @Test
    fun sellHandAndWholeInventoryKeepArmourAndOffHand() {
        run("join Steve", "tick 20", "give Steve DIAMOND 2", "give Steve STICK 3")
        inv().setItem(PlayerInventory.HELMET, ItemStack(Material.DIAMOND))
        inv().setItem(PlayerInventory.OFF_HAND, ItemStack(Material.DIAMOND))
        val out = run("Steve: /sell todo")
        // 2 diamonds at 50 each give $100.00.
        assertSaid(out, "[Steve]", "Venta completada", "2", "$100.00")
        assertEquals(Material.DIAMOND, inv().getItem(PlayerInventory.HELMET)?.type)
        assertEquals(Material.DIAMOND, inv().getItem(PlayerInventory.OFF_HAND)?.type)
        assertEquals(3, count(Material.STICK))
        // Only the unpriced sticks are left.
        assertSaid(run("Steve: /sell todo"), "No se encontraron objetos con precio")
        assertSaid(run("hand Steve STICK", "Steve: /sell mano"), "no tiene un precio de venta")
        // 10 cobblestone at 0.1 each give $1.00.
        assertSaid(run("hand Steve COBBLESTONE 10", "Steve: /vender hand"), "objeto vendido por", "$1.00")
        // 100 + 1 from the two sales.
        assertSaid(run("Steve: /bal"), "$101.00")
        assertSaid(run("Steve: /sell x"), "Uso: /sell [mano|todo]")
        assertSaid(run("perm Steve axoutils.economy.sell false", "Steve: /sell"), "[Steve]", "No tienes permiso")
    }

    @Test
    fun menuSellsPricedDepositAndReturnsTheRest() {
        run("join Steve", "tick 20", "give Steve DIAMOND 2", "give Steve STICK 3", "give Steve COBBLESTONE 10")
        val menu = run("Steve: /sell")
        assertSaid(menu, "menu \"Mercado de Venta\"", "40: EMERALD")
        // Slot 44 shows what the whole inventory would sell for: 2 × 50 + 10 × 0.1 = $101.00.
        assertSaid(menu, "menu \"Mercado de Venta\"", "44: CHEST", "$101.00")
        // Bottom hotbar slots 0..2 are raw slots 72..74 under the 45-slot menu.
        run("click Steve 72", "click Steve 0", "click Steve 73", "click Steve 1")
        // The diamonds and sticks now sit in the deposit, and clicking 40 sells them.
        val sold = run("click Steve 40")
        // Only the diamonds have a price, so $100.00; the sticks come back to the inventory.
        assertSaid(sold, "[Steve]", "Venta completada", "1", "$100.00")
        assertEquals(0, count(Material.DIAMOND))
        assertEquals(3, count(Material.STICK))
        // Slot 44 sells the priced items left in the inventory, here 10 cobblestone for $1.00.
        assertSaid(run("Steve: /sell", "click Steve 44"), "Venta completada", "10", "$1.00")
        assertEquals(0, count(Material.COBBLESTONE))
        assertSaid(run("Steve: /bal"), "$101.00")
    }

    @Test
    fun menuWithOnlyUnpricedItemsSellsNothingAndGivesThemBack() {
        // Sticks from hotbar slot 0 (raw 72) go into deposit slot 5.
        run("join Steve", "tick 20", "give Steve STICK 3", "Steve: /sell", "click Steve 72", "click Steve 5")
        assertSaid(run("click Steve 40"), "No se encontraron objetos con precio de venta en el depósito")
        run("close Steve")
        // Closing the menu gives back what was not sold.
        assertEquals(3, count(Material.STICK))
    }

    /** With free locked slots above the deposit, a shift-click still puts the item in the deposit. */
    @Test
    fun shiftClickGoesIntoTheDepositOnly() {
        val menu = File(dataFolder, "menus/economy/sell-menu.yml")
        // Slots 0 to 8 leave the deposit and stay locked, though they are empty.
        menu.writeText(menu.readText().replace("  - \"0-35\"", "  - \"9-35\""))
        run("/axoutils reload", "join Steve", "tick 20", "give Steve DIAMOND 2", "Steve: /sell", "click Steve 72 shift")
        // The shift-click skips the locked slots and lands at 9, the first deposit slot.
        assertSaid(run("menu Steve"), "menu \"Mercado de Venta\"", "9: DIAMOND x2")
        run("close Steve")
        // Closing the menu gives back the unsold diamonds.
        assertEquals(2, count(Material.DIAMOND))
    }
}
