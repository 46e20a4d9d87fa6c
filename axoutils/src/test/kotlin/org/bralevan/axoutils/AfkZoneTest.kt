/*
 * Tests the AFK zone module end to end through scripted commands, moves, inventory clicks and chat
 * answers. The helpers select a fixed cuboid, create the zone "granja" and step outside it. Later
 * moves into the cuboid then trigger entry, rewards and exit. Many tests call restart() after a
 * change and check the result again, which proves that zones, editor settings and rewards were
 * written to disk. Config edits are made on the module file before a restart, so that the next
 * start reads them.
 */
package org.bralevan.axoutils

import java.io.File
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** /afkzone, zone presence and rewards, the zone editor. */
class AfkZoneTest : ServerTest() {
    /**
     * The corners run from 100,64,100 to 106,66,106. Their x and z midpoints are 103, where the
     * teleport tests expect players to land.
     */
    private val zoneLines = arrayOf("move Steve 100 64 100", "Steve: /afkzone pos1", "move Steve 106 66 106", "Steve: /afkzone pos2")

    private fun joinAdmin() = run("join Steve", "op Steve", "tick 20")

    /**
     * Optional args follow the zone name: "20", "2" shows as "$20.0 cada 2s". The final move to
     * 0,64,0 leaves Steve outside, so a later move to 103,64,103 counts as entering.
     */
    private fun createZone(vararg args: String) = run(*zoneLines, "Steve: /afkzone create granja ${args.joinToString(" ")}", "move Steve 0 64 0")

    /**
     * Reads the number after "balance: " on the first output line that contains it. first throws
     * if no such line appears, which fails the test.
     */
    private fun balance() = run("vault balance Steve").first { it.contains("balance:") }.substringAfter("balance: ").toDouble()

    private fun steve() = server.server().getPlayerExact("Steve")!!

    /**
     * Rewrites the module file as plain text. The string replacements only work if the default
     * file holds those exact texts, and they take effect only after a restart.
     */
    private fun config(change: (String) -> String) {
        val file = File(dataFolder, "modulos/afkzone.yml")
        file.writeText(change(file.readText()))
    }

    /** Opens the editor of the zone in the first list slot. */
    private fun openEditor() = run("Steve: /afkzone", "click Steve 10")

    @Test
    fun commandsSelectCreateListTeleportAndDelete() {
        joinAdmin()
        val out = createZone("20", "2") + run("Steve: /afkzone list")
        assertSaid(out, "Punto 1 seleccionado en", "100, 64, 100")
        assertSaid(out, "Punto 2 seleccionado en", "106, 66, 106")
        assertSaid(out, "Zona AFK granja creada")
        assertSaid(out, "granja", "(world)", "$20.0 cada 2s")
        // The 80 ticks before reading the position allow for any delay before the teleport
        // happens.
        run("move Steve 0 64 0", "Steve: /afkzone tp granja", "tick 80")
        assertEquals(103.0, steve().location.x)
        assertEquals(103.0, steve().location.z)
        assertSaid(run("tick 20"), "[Steve particle] PORTAL", "at 103.0")

        run("tick 5")
        restart()
        joinAdmin()
        // The zone and its 2-second interval are still listed after restart, so both were saved.
        assertSaid(run("Steve: /afkzone list"), "granja", "cada 2s")
        assertSaid(run("Steve: /afkzone delete granja"), "eliminada correctamente")
        assertSaid(run("Steve: /afkzone list"), "No hay ninguna zona AFK")
        assertSaid(run("Steve: /afkzone delete granja"), "No se encontró ninguna zona")
    }

    @Test
    fun nonAdminIsTeleportedToTheZone() {
        joinAdmin()
        createZone()
        run("join Alex", "perm Alex axoutils.afkzone.use", "tick 20")
        assertSaid(run("Alex: /afkzone"), "[Alex]", "Teletransportándote a la Zona AFK: granja")
        run("tick 80")
        val alex = server.server().getPlayerExact("Alex")!!.location
        assertEquals(103.0, alex.x)
        assertEquals(103.0, alex.z)
    }

    @Test
    fun zoneGivesEnterTitleProgressRewardAndExitSummary() {
        // Adds a reward command on top of the money. After the restart, entering the zone also
        // broadcasts "premio Steve".
        config { it.replace("commands: []", "commands: [\"broadcast premio %player%\"]") }
        restart()
        joinAdmin()
        createZone("20", "2")
        val before = balance()
        val inside = run("move Steve 103 64 103", "tick 60")
        assertSaid(inside, "[Steve title]", "Entrando a granja")
        // The zone was created with 20, yet these messages and the balance check both expect 15.
        assertSaid(inside, "[Steve actionbar]", "Zona AFK: granja", "$15 Monedas")
        assertSaid(inside, "[Steve title]", "¡Recompensa AFK!", "$15 Monedas")
        assertSaid(inside, "[Steve sound] entity.experience_orb.pickup 1.0 1.2")
        assertSaid(inside, "[Steve]", "Has recibido", "$15 Monedas", "granja")
        assertSaid(inside, "ANUNCIO", "premio Steve")
        assertEquals(before + 15.0, balance())
        val outside = run("move Steve 0 64 0", "tick 40")
        assertSaid(outside, "[Steve]", "Has salido de la Zona AFK granja")
        assertSaid(outside, "[Steve]", "Recompensas obtenidas: 1")
    }

    @Test
    fun rewardIsGivenWithItsChance() {
        // With a chance of 0 the actionbar still shows the zone, but no reward is given and the
        // balance stays the same.
        config { it.replace("chance: 100.0", "chance: 0.0") }
        restart()
        joinAdmin()
        createZone("20", "2")
        val before = balance()
        val out = run("move Steve 103 64 103", "tick 100")
        assertSaid(out, "[Steve actionbar]", "granja")
        assertNotSaid(out, "Recompensa AFK")
        assertEquals(before, balance())
    }

    @Test
    fun editorListCreatesBySelectionAndNameAndDeletes() {
        joinAdmin()
        val menu = run("Steve: /afkzone")
        // Slot 49 of the zone list is the create button. Clicking it starts a corner selection
        // that ends in a chat prompt for the name.
        assertSaid(menu, "menu \"Zonas AFK\"", "49: BLAZE_ROD", "Crear zona")
        assertSaid(run("click Steve 49"), "Marca las esquinas")
        val prompt = run(*zoneLines)
        assertSaid(prompt, "Escribe en el chat el nombre de la zona")
        // Like every chat answer in these tests, the name is followed by ticks before the result
        // is checked.
        val created = run("Steve: granja", "tick 2")
        assertSaid(created, "Zona AFK granja creada")
        assertSaid(created, "menu \"Zonas AFK\"", "10: BEACON", "granja")
        // A right-click on a listed zone opens a delete confirmation, where slot 11 confirms.
        assertSaid(run("click Steve 10 right"), "¿Eliminar granja?")
        val deleted = run("click Steve 11")
        assertSaid(deleted, "Zona granja eliminada")
        assertNotSaid(deleted, "10: BEACON")
        assertSaid(run("Steve: /afkzone list"), "No hay ninguna zona AFK")
    }

    @Test
    fun editorSettingsIntervalToggleAndResizeAreKept() {
        joinAdmin()
        createZone()
        // A zone created with no interval shows 60 seconds in the editor.
        assertSaid(openEditor(), "menu \"Zona AFK: granja\"", "10: CLOCK", "Actual: 60 segundos")
        assertSaid(run("click Steve 10"), "Escribe en el chat el intervalo en segundos")
        // A text that is not a number is rejected. The test then clicks slot 10 again before it
        // sends the valid value.
        assertSaid(run("Steve: cero", "tick 2"), "Valor no válido")
        run("click Steve 10")
        val saved = run("Steve: 2", "tick 2")
        assertSaid(saved, "Se guardó")
        assertSaid(saved, "Actual: 2 segundos")
        // Slot 29 toggles the zone. While inactive, entering the zone produces no message with its
        // name.
        assertSaid(run("click Steve 29"), "29: GRAY_DYE", "Zona inactiva")
        assertNotSaid(run("close Steve", "move Steve 103 64 103", "tick 60"), "granja")

        run("tick 5")
        restart()
        joinAdmin()
        assertSaid(run("Steve: /afkzone list"), "granja", "cada 2s")
        // The inactive state survives restart, and a second click turns the zone back on.
        assertSaid(openEditor(), "29: GRAY_DYE")
        assertSaid(run("click Steve 29"), "29: LIME_DYE", "Zona activa")
        // Slot 14 resizes the zone to new corners. Afterwards only the new area gives rewards, and
        // the old one no longer counts as the zone.
        assertSaid(run("click Steve 14"), "Marca las esquinas")
        val resized = run("move Steve 200 64 200", "Steve: /afkzone pos1", "move Steve 202 66 202", "Steve: /afkzone pos2")
        assertSaid(resized, "Zona AFK granja redimensionada")
        assertSaid(run("move Steve 201 64 201", "tick 60"), "¡Recompensa AFK!")
        assertNotSaid(run("move Steve 103 64 103", "tick 60"), "Entrando a granja")
    }

    @Test
    fun editorSoundReplacesTheRewardSound() {
        joinAdmin()
        createZone("20", "2")
        openEditor()
        // In the sound menu, slots 11, 13 and 15 ask in chat for the sound name, volume and pitch.
        // "nada" is rejected as a sound.
        assertSaid(run("click Steve 16"), "menu \"Sonido: granja\"")
        run("click Steve 11")
        assertSaid(run("Steve: nada", "tick 2"), "Valor no válido")
        run("click Steve 11", "Steve: entity_player_levelup", "tick 2", "click Steve 13", "Steve: 0.5", "tick 2")
        assertSaid(run("click Steve 15", "Steve: 2", "tick 2"), "Se guardó")
        run("close Steve", "tick 5")
        restart()
        joinAdmin()
        val out = run("move Steve 103 64 103", "tick 60")
        // The typed "entity_player_levelup" is played as "entity.player.levelup" with volume 0.5
        // and pitch 2.0, in place of the default pickup sound.
        assertSaid(out, "[Steve sound]", "entity.player.levelup 0.5 2.0")
        assertNotSaid(out, "entity.experience_orb.pickup")
        openEditor()
        // Slot 31 of the sound menu brings back the default pickup sound.
        run("click Steve 16", "click Steve 31", "close Steve")
        assertSaid(run("tick 40"), "[Steve sound] entity.experience_orb.pickup")
    }

    @Test
    fun editorItemRewardsAreSavedOnCloseAndGiven() {
        joinAdmin()
        createZone("20", "2")
        run("give Steve DIAMOND 3")
        openEditor()
        assertSaid(run("click Steve 12"), "menu \"Recompensas: granja\"", "50: EMERALD")
        // A shift-click at raw slot 81 moves Steve's three diamonds into reward slot 0 of the
        // menu.
        assertSaid(run("click Steve 81 shift", "menu Steve"), "0: DIAMOND x3")
        run("close Steve")
        // The diamonds left Steve's inventory, so putting them in the menu moves them and does not
        // copy them.
        assertFalse(steve().inventory.contains(Material.DIAMOND))
        run("tick 5")
        restart()
        joinAdmin()
        run("move Steve 103 64 103", "tick 60")
        assertTrue(steve().inventory.containsAtLeast(ItemStack(Material.DIAMOND), 3))
    }

    @Test
    fun editorCommandRewardsAreAddedGivenAndDeleted() {
        joinAdmin()
        createZone("20", "2")
        openEditor()
        run("click Steve 12")
        // Slot 49 of the rewards menu opens the page of reward commands, whose own slot 49 asks
        // for a command in chat.
        assertSaid(run("click Steve 49", "tick 2"), "menu \"Comandos: granja (1/1)\"")
        assertSaid(run("click Steve 49"), "Escribe en el chat el comando de recompensa")
        assertSaid(run("Steve: broadcast premio %player%", "tick 2"), "0: PAPER", "/broadcast premio %player%")
        assertSaid(run("close Steve", "move Steve 103 64 103", "tick 60"), "ANUNCIO", "premio Steve")
        run("move Steve 0 64 0")
        openEditor()
        run("click Steve 12", "click Steve 49", "tick 2")
        // A right-click on a command asks for confirmation. Clicking slot 11 deletes it, and after
        // restart entering no longer runs it.
        assertSaid(run("click Steve 0 right"), "¿Eliminar comando?")
        assertNotSaid(run("click Steve 11"), "0: PAPER")
        run("close Steve", "tick 5")
        restart()
        joinAdmin()
        assertNotSaid(run("move Steve 103 64 103", "tick 60"), "premio Steve")
    }
}
