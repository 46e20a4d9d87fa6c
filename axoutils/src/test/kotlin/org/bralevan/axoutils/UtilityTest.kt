/*
 * Drives the utility commands through console lines as two players, Steve with op and Alex
 * without, and checks the results both in printed messages and in the live player, inventory and
 * world state. prepare turns the death module off before the first start. Most tests begin with
 * two(); the trash tests join Alex alone. Tick steps give joins, rejoins and delayed updates time
 * to run before state is read.
 */
package org.bralevan.axoutils

import java.io.File
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.entity.Creeper
import org.bukkit.entity.Player
import org.bukkit.entity.Sheep
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.Damageable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The utility commands on oneself and on another player, as players type them. */
class UtilityTest : ServerTest() {
    /**
     * Runs before the first start, so the plug-in reads the written death.yml when it enables.
     */
    override fun prepare(dataFolder: File) {
        File(dataFolder, "modulos").mkdirs()
        File(dataFolder, "modulos/death.yml").writeText("enabled: false\n")
    }

    private fun p(name: String): Player = server.server().getPlayerExact(name)!!

    /**
     * Only Steve is op; Alex keeps default permissions, which the permission refusals below rely
     * on.
     */
    private fun two() = run("join Steve", "op Steve", "join Alex", "tick 20")

    /** /fly toggles flight on oneself or a named player, and the profile brings it back on rejoin. */
    @Test
    fun flyTogglesAndIsRestoredOnJoin() {
        two()
        assertSaid(run("Steve: /fly"), "[Steve]", "Modo de vuelo activado")
        assertSaid(run("Steve: /fly Alex"), "[Steve]", "Modo de vuelo activado para", "Alex")
        assertTrue(p("Alex").allowFlight)
        // Steve toggles his own flight off, and tick 5 runs before both quit. After they rejoin,
        // Steve has no flight, while Alex gets back both allowFlight and active flying.
        run("Steve: /fly", "tick 5", "quit Steve", "quit Alex", "join Steve", "join Alex", "tick 20")
        assertFalse(p("Steve").allowFlight)
        assertTrue(p("Alex").allowFlight && p("Alex").isFlying)
        // Un nombre desconocido vuelve al que escribe
        assertSaid(run("Steve: /fly Nobody"), "[Steve]", "Modo de vuelo activado")
    }

    /** God mode stops damage; /heal and /feed restore, on oneself or another. */
    @Test
    fun godHealAndFeed() {
        two()
        assertSaid(run("Steve: /god Alex"), "[Alex]", "Modo Dios (inmortal) activado")
        // With god on Alex, the same 5 damage leaves Alex at 20 and Steve at 15 of 20.
        run("damage Alex 5", "damage Steve 5")
        assertEquals(20.0, p("Alex").health)
        assertEquals(15.0, p("Steve").health)
        // Fire and hunger are set straight on the players, so /heal and /feed have something to
        // restore.
        p("Steve").fireTicks = 100
        p("Steve").foodLevel = 3
        p("Alex").foodLevel = 4
        assertSaid(run("Steve: /heal"), "[Steve]", "vida y alimentación han sido completamente restauradas")
        // /heal restores health to 20 and food to 20, and puts out the fire.
        assertEquals(listOf(20.0, 20, 0), listOf(p("Steve").health, p("Steve").foodLevel, p("Steve").fireTicks))
        assertSaid(run("Steve: /feed Alex"), "[Steve]", "Has saciado el hambre de", "Alex")
        assertEquals(20, p("Alex").foodLevel)
        // /god toggles, so the second call turns it off and the damage gets through.
        run("Steve: /god Alex", "damage Alex 5")
        assertEquals(15.0, p("Alex").health)
    }

    /** /speed sets walk or fly speed, kept over a rejoin; /gamemode and its short forms change the mode. */
    @Test
    fun speedAndGamemodes() {
        two()
        // The speed is the level over 20: 4 gives 0.2, 10 gives 0.5 and 5 gives 0.25.
        run("Steve: /speed 4")
        assertEquals(0.2f, p("Steve").walkSpeed, 0.001f)
        // /fly only allows flight; isFlying is set by hand so that /speed sets the fly speed
        // instead of the walk speed.
        run("Steve: /fly", "tick 1")
        p("Steve").isFlying = true
        assertSaid(run("Steve: /speed 10"), "[Steve]", "vuelo", "10")
        assertEquals(0.5f, p("Steve").flySpeed, 0.001f)
        // The fly speed comes back after the rejoin, from what was kept in the profile.
        run("tick 5", "quit Steve", "join Steve", "tick 20")
        assertEquals(0.5f, p("Steve").flySpeed, 0.001f)
        // Levels run from 1 to 10, so 11 gets the usage line.
        assertSaid(run("Steve: /speed 11"), "[Steve]", "Uso: /speed <1-10>")
        // gmc, gma, gm3 and gm0 map to creative, adventure, spectator and survival, and a trailing
        // name targets that player.
        run("Steve: /gmc")
        assertEquals(GameMode.CREATIVE, p("Steve").gameMode)
        run("Steve: /gma Alex")
        assertEquals(GameMode.ADVENTURE, p("Alex").gameMode)
        run("Steve: /gm3")
        assertEquals(GameMode.SPECTATOR, p("Steve").gameMode)
        run("Steve: /gm0")
        assertEquals(GameMode.SURVIVAL, p("Steve").gameMode)
        assertSaid(run("Steve: /gamemode creative Alex"), "[Steve]", "Modo de juego de", "Alex", "CREATIVE")
        assertEquals(GameMode.CREATIVE, p("Alex").gameMode)
        // An unknown mode and a missing mode each get their own message, and a player without op
        // is refused.
        assertSaid(run("Steve: /gamemode volar"), "[Steve]", "Modo de juego inválido")
        assertSaid(run("Steve: /gm"), "[Steve]", "Uso: /gamemode")
        assertSaid(run("Alex: /gmc"), "[Alex]", "permiso")
    }

    /** /hat wears the held item; /repair mends the hand or, with all, the inventory. */
    @Test
    fun hatAndRepair() {
        two()
        // With an empty hand, /hat refuses.
        assertSaid(run("Steve: /hat"), "[Steve]", "Debes sostener un ítem")
        run("hand Steve DIAMOND_HELMET", "Steve: /hat")
        assertEquals(Material.DIAMOND_HELMET, p("Steve").inventory.helmet?.type)
        // Puts a diamond sword with 30 damage into the given slot; the changed meta is set back on
        // the stack, since itemMeta hands out a copy.
        val worn = { slot: Int -> ItemStack(Material.DIAMOND_SWORD).apply { itemMeta = itemMeta.also { (it as Damageable).damage = 30 } }.also { p("Steve").inventory.setItem(slot, it) } }
        worn(0); worn(5)
        // /fix repairs only the held slot, 0, and leaves the sword in slot 5 damaged for /repair
        // all.
        assertSaid(run("Steve: /fix"), "[Steve]", "Ítem reparado con éxito")
        assertFalse((p("Steve").inventory.getItem(0)!!.itemMeta as Damageable).hasDamage())
        // The held sword is already mended, so plain /repair refuses, while /repair all reports 1
        // item, the one in slot 5.
        assertSaid(run("Steve: /repair"), "[Steve]", "no puede ser reparado")
        assertSaid(run("Steve: /repair all"), "[Steve]", "Se han reparado", "1")
        assertFalse((p("Steve").inventory.getItem(5)!!.itemMeta as Damageable).hasDamage())
    }

    /** /ci opens the confirm menu (cancel keeps, confirm clears); -f clears at once; a name clears that player. */
    @Test
    fun clearInventoryMenuForceAndOthers() {
        two()
        run("give Steve DIRT 5", "give Alex STONE 3")
        val menu = run("Steve: /clear")
        // The confirm menu has confirm at slot 11, a notice at 13 and cancel at 15.
        assertSaid(menu, "¿Vaciar Inventario?", "11: LIME_WOOL", "Confirmar")
        assertSaid(menu, "¿Vaciar Inventario?", "13: PAPER", "Atención")
        assertSaid(menu, "¿Vaciar Inventario?", "15: RED_WOOL", "Cancelar")
        // Cancel closes without clearing, so the dirt is still in slot 0.
        run("click Steve 15")
        assertEquals(Material.DIRT, p("Steve").inventory.getItem(0)?.type)
        run("Steve: /ci", "click Steve 11")
        assertTrue(p("Steve").inventory.isEmpty)
        // -f clears at once, without the menu.
        run("give Steve DIRT 5", "Steve: /ci -f")
        assertTrue(p("Steve").inventory.isEmpty)
        assertSaid(run("Steve: /ci Alex"), "[Steve]", "Has limpiado el inventario de", "Alex")
        assertTrue(p("Alex").inventory.isEmpty)
        assertSaid(run("Steve: /ci Nobody"), "[Steve]", "Jugador no encontrado")
    }

    /** /ci with another player's name needs axoutils.utility.clearinventory.others; one's own name does not. */
    @Test
    fun clearInventoryOfAnotherNeedsOthers() {
        two()
        // Alex gets only the base node, without .others.
        run("perm Alex axoutils.utility.clearinventory true", "give Steve DIRT 5", "give Alex STONE 3")
        assertSaid(run("Alex: /ci Steve"), "[Alex]", "No tienes permiso")
        assertEquals(Material.DIRT, p("Steve").inventory.getItem(0)?.type)
        // Naming oneself needs only the base node.
        run("Alex: /ci Alex")
        assertTrue(p("Alex").inventory.isEmpty)
    }

    /** /trash opens menus/trash/trash.yml; trash slots take items, lost on close; buttons run their actions. */
    @Test
    fun trashMenuTakesItemsAndRunsButtons() {
        run("join Alex", "tick 20", "give Alex DIRT 5")
        assertSaid(run("Alex: /basura"), "[Alex menu \"Basurero (Los ítems se eliminarán)\"]", "31: BARRIER", "Cerrar")
        // 63 takes the dirt from Alex's own inventory, 5 puts it into a trash slot, and 27 is a
        // pane that the menu keeps in place.
        run("click Alex 63", "click Alex 5", "click Alex 27")
        assertEquals(Material.DIRT, p("Alex").openInventory.topInventory.getItem(5)?.type)
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, p("Alex").openInventory.topInventory.getItem(27)?.type)
        val top = p("Alex").openInventory.topInventory
        // The close button throws away what lay in the trash slots: slot 5 is empty, the dirt is
        // gone from Alex's inventory, and the pane was never handed out.
        run("click Alex 31")
        assertNull(top.getItem(5))
        assertFalse(p("Alex").inventory.contains(Material.DIRT))
        assertFalse(p("Alex").inventory.contains(Material.GRAY_STAINED_GLASS_PANE))
        // Crafting is the title of a player's own inventory view, so the menu is closed.
        assertEquals("Crafting", PlainTextComponentSerializer.plainText().serialize(p("Alex").openInventory.title()))
    }

    /** With trash-slots, a shift-click from one's own inventory puts the item in a trash slot only. */
    @Test
    fun trashShiftClickGoesIntoTrashSlots() {
        // Only slots 9 to 17 take items now; reload picks up the file, and shift makes the click a
        // shift-click.
        File(dataFolder, "menus/trash/trash.yml").writeText("trash-slots:\n  - \"9-17\"\n")
        run("join Alex", "tick 20", "/axoutils reload", "give Alex DIRT 5", "Alex: /trash", "click Alex 63 shift")
        val top = p("Alex").openInventory.topInventory
        // Slot 0 is not a trash slot, so the shift-click skipped it and filled slot 9.
        assertNull(top.getItem(0))
        assertEquals(Material.DIRT, top.getItem(9)?.type)
        assertFalse(p("Alex").inventory.contains(Material.DIRT))
    }

    /** /invsee and /enderchest show read-only views of another; that needs .others, else one's own opens. */
    @Test
    fun invseeAndEnderchestViews() {
        two()
        run("hand Alex DIAMOND_SWORD")
        // Seven emeralds go into slot 0 of Alex's ender chest.
        p("Alex").enderChest.setItem(0, ItemStack(Material.EMERALD, 7))
        val view = run("Steve: /invsee Alex")
        // The inspection view shows Alex's held sword at slot 45, and at slot 6 a head with his
        // health.
        assertSaid(view, "Inspección: Alex", "45: DIAMOND_SWORD")
        assertSaid(view, "Inspección: Alex", "6: PLAYER_HEAD", "Vida: 20.0/20.0")
        // A click in the view takes nothing: the sword stays in Alex's hand.
        run("click Steve 45")
        assertEquals(Material.DIAMOND_SWORD, p("Alex").inventory.itemInMainHand.type)
        assertSaid(run("Steve: /invsee"), "[Steve]", "Uso: /invsee <jugador>")
        assertSaid(run("Steve: /invsee Nobody"), "[Steve]", "El jugador no está en línea")
        // Another player's ender chest shows slot 0 at slot 9 of the view.
        assertSaid(run("Steve: /ec Alex"), "Cofre de Ender » Alex", "9: EMERALD x7")
        assertSaid(run("Steve: /ec Nobody"), "[Steve]", "El jugador no está en línea")
        run("perm Alex axoutils.utility.enderchest true")
        // Alex has the base node without .others, so the name is ignored and his own chest opens,
        // with the emeralds at slot 0.
        assertSaid(run("Alex: /enderchest Steve"), "[Alex menu \"Ender Chest\"]", "0: EMERALD x7")
        // El cofre propio es el de verdad: lo que se saca de él sale del cofre
        run("click Alex 0")
        assertEquals(Material.EMERALD, p("Alex").itemOnCursor.type)
        assertNull(p("Alex").enderChest.getItem(0))
    }

    /** /killall removes the chosen kind of entity in one's own world. */
    @Test
    fun killallByKind() {
        two()
        val world = p("Steve").world
        val loc = Location(world, 5.0, 64.0, 5.0)
        // A creeper, a sheep and a dropped item sit at the same spot, one of each kind that
        // /killall can target.
        val creeper = Creeper(loc).also { world.addEntity(it) }
        val sheep = Sheep(loc).also { world.addEntity(it) }
        val drop = world.dropItem(loc, ItemStack(Material.DIRT))
        // With no kind given, /killall removes monsters only, so only the creeper goes.
        assertSaid(run("Steve: /killall"), "[Steve]", "Se han eliminado 1 entidades de tipo 'monsters'")
        assertEquals(listOf(false, true, true), listOf(creeper, sheep, drop).map { it in world.entities })
        run("Steve: /killall animals", "Steve: /killall drops")
        // After animals and drops, only the two players are left in the world.
        assertEquals(listOf(p("Steve"), p("Alex")).toSet(), world.entities.toSet())
        assertSaid(run("Alex: /killall"), "[Alex]", "permiso")
    }

    /** /time, /day, /night and /weather on one's world or a named one. */
    @Test
    fun timeDayNightWeather() {
        two()
        val world = server.server().getWorld("world")!!
        val nether = server.server().getWorld("world_nether")!!
        // add adds to the current time: 6000 + 500 gives 6500.
        run("Steve: /time set 6000")
        assertEquals(6000L, world.time)
        assertSaid(run("Steve: /tiempo add 500"), "[Steve]", "6500")
        assertSaid(run("Steve: /time query"), "[Steve]", "6500 ticks")
        assertSaid(run("Steve: /time bogus"), "[Steve]", "Uso: /time")
        // /night on world_nether sets 13000 there, and /día sets 1000 in the sender's own world.
        run("Steve: /night world_nether", "Steve: /día")
        assertEquals(listOf(13000L, 1000L), listOf(nether.time, world.time))
        run("Steve: /weather thunder")
        assertTrue(world.hasStorm() && world.isThundering)
        // clima works like weather; snow is not an accepted kind.
        run("Steve: /clima clear")
        assertFalse(world.hasStorm())
        assertSaid(run("Steve: /weather snow"), "[Steve]", "Uso: /weather")
    }

    /** /nick sets and resets the display name; the stations open their menus. */
    @Test
    fun nickAndStations() {
        two()
        // Reads the display name as plain text so it can be compared with a string.
        val plain = { PlainTextComponentSerializer.plainText().serialize(p("Steve").displayName()) }
        assertSaid(run("Steve: /nick Capitan"), "[Steve]", "Tu nuevo apodo es", "Capitan")
        assertEquals("Capitan", plain())
        // reset brings back the account name.
        run("Steve: /nick reset")
        assertEquals("Steve", plain())
        // Each station command opens a menu with that station's title.
        for ((cmd, title) in listOf("wb" to "Crafting", "anvil" to "Repairing", "grindstone" to "Repair & Disenchant",
                "stonecutter" to "Stonecutter", "loom" to "Loom", "cartographytable" to "Cartography Table", "smithing" to "Upgrade Gear")) {
            assertSaid(run("Steve: /$cmd"), "[Steve menu \"$title\"]")
        }
        assertSaid(run("Alex: /craft"), "[Alex]", "permiso")
    }

    /** /top, /jump, /suicide and /near. */
    @Test
    fun topJumpSuicideNear() {
        two()
        // From y 90, /top puts Steve on the highest surface in the same column, at y 64.
        run("move Steve 5 90 5", "Steve: /top")
        assertEquals(listOf(5, 64, 5), p("Steve").location.let { listOf(it.blockX, it.blockY, it.blockZ) })
        assertSaid(run("Steve: /j"), "[Steve]", "No hay ningún bloque")
        // Yaw 0 faces +z and pitch 45 looks halfway down, so /jump lands two blocks ahead, at z 7.
        p("Steve").teleport(Location(p("Steve").world, 5.5, 64.0, 5.5, 0f, 45f))
        assertSaid(run("Steve: /jump"), "[Steve]", "Teletransportado al bloque objetivo")
        assertEquals(listOf(5, 64, 7), p("Steve").location.let { listOf(it.blockX, it.blockY, it.blockZ) })
        run("move Alex 5 64 40")
        // Alex at z 40 and Steve near z 7 are about 33 apart, inside the default 100 m.
        assertSaid(run("Alex: /near"), "[Alex]", "Jugadores cercanos (100m)", "Steve (3")
        // An argument of 5 is reported as a 10 m radius, and Steve is beyond that.
        assertSaid(run("Alex: /near 5"), "[Alex]", "No hay ningún jugador cerca en un radio de 10m")
        run("Alex: /suicide")
        // Either a dead flag or zero health counts as killed.
        assertTrue(p("Alex").isDead || p("Alex").health == 0.0)
    }
}
