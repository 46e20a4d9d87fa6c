/*
 * Exercises the plug-in's vanish feature through ServerTest: each test hands scripted steps such
 * as joins, permission grants, ticks and chat commands to run, then checks the returned output
 * with assertSaid or assertNotSaid and checks visibility with Player.canSee. The helper p looks a
 * player up by exact name on every call, so each check reads whoever is online under that name at
 * that moment. The tests cover who is hidden from whom, mob targeting and item pickup events, and
 * the action-bar reminder before and after a quit.
 */
package org.bralevan.axoutils

import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Creeper
import org.bukkit.entity.Player
import org.bukkit.event.entity.EntityPickupItemEvent
import org.bukkit.event.entity.EntityTargetEvent
import org.bukkit.event.entity.EntityTargetLivingEntityEvent
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VanishTest : ServerTest() {
    /**
     * The !! makes the test fail with an exception when no player of that name is online.
     */
    private fun p(name: String): Player = server.server().getPlayerExact(name)!!

    /** /vanish hides from players without the see node, joiners too; /vanish NAME; OP only. */
    @Test
    fun vanishHidesFromPlayersWithoutSeeNode() {
        // Mod gets only the see node and no OP, so the later canSee check shows that the node
        // alone lets a player see a vanished one.
        run("join Steve", "op Steve", "join Alex", "join Mod", "perm Mod axoutils.admin.vanish.see", "tick 20")
        assertSaid(run("Alex: /vanish"), "[Alex]", "permiso")
        assertSaid(run("Steve: /vanish"), "[Steve]", "Modo Vanish ACTIVADO")
        assertFalse(p("Alex").canSee(p("Steve")))
        assertTrue(p("Mod").canSee(p("Steve")))
        // Bob joins after Steve vanished, so this checks that players who join later are hidden
        // from too.
        run("join Bob", "tick 5")
        assertFalse(p("Bob").canSee(p("Steve")))
        assertSaid(run("Steve: /v"), "[Steve]", "Modo Vanish DESACTIVADO")
        assertTrue(p("Alex").canSee(p("Steve")) && p("Bob").canSee(p("Steve")))
        // Without a "Name:" prefix the command runs from the console, as the [console] reply below
        // confirms.
        val other = run("/vanish Alex")
        assertSaid(other, "[console]", "Modo vanish activado para Alex")
        assertSaid(other, "[Alex]", "Modo Vanish ACTIVADO")
        assertFalse(p("Bob").canSee(p("Alex")))
    }

    /** Mobs cannot target a vanished player and he picks nothing up; a visible one is untouched. */
    @Test
    fun vanishedPlayerIsNotTargetedAndPicksNothingUp() {
        run("join Steve", "op Steve", "join Alex", "tick 20", "Steve: /vanish")
        // Alex is the control case: with vanished false both events must stay uncancelled, so a
        // listener that cancelled them for everyone would fail here.
        for ((name, vanished) in listOf("Steve" to true, "Alex" to false)) {
            val player = p(name)
            val target = EntityTargetLivingEntityEvent(Creeper(player.location), player, EntityTargetEvent.TargetReason.CLOSEST_PLAYER)
            Bukkit.getPluginManager().callEvent(target)
            assertEquals(vanished, target.isCancelled)
            val pickup = EntityPickupItemEvent(player, player.world.dropItem(player.location, ItemStack(Material.DIAMOND)), 0)
            Bukkit.getPluginManager().callEvent(pickup)
            assertEquals(vanished, pickup.isCancelled)
        }
    }

    /** The action-bar reminder while vanished; leaving clears vanish and shows him again. */
    @Test
    fun reminderWhileVanishedAndClearedOnQuit() {
        run("join Steve", "op Steve", "join Alex", "tick 20", "Steve: /vanish")
        assertSaid(run("tick 40"), "[Steve actionbar]", "VANISH ACTIVO", "Eres invisible")
        // Quitting and rejoining must drop vanish: Alex sees Steve again and no reminder follows
        // in the next 40 ticks.
        run("quit Steve", "join Steve", "op Steve", "tick 20")
        assertTrue(p("Alex").canSee(p("Steve")))
        assertNotSaid(run("tick 40"), "[Steve actionbar]", "VANISH ACTIVO")
        // After the rejoin, /vanish switches vanish on rather than off, which shows no earlier
        // state was kept.
        assertSaid(run("Steve: /vanish"), "[Steve]", "Modo Vanish ACTIVADO")
    }
}
