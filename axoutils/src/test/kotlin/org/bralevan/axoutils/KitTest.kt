/*
 * Checks kits from the player menus and from commands, the admin editors and the rules applied on
 * a claim. Kit settings are changed by menu clicks, /kit set, or by rewriting files under
 * dataFolder, and the later steps in each test read them back. Tests that need stored data to
 * survive call restart() and join again. Raw click slots past the top menu point into the player's
 * own inventory.
 */
package org.bralevan.axoutils

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.bukkit.Material
import org.bukkit.inventory.ItemStack

/** /kit, its menus, the admin editors and the claim rules. */
class KitTest : ServerTest() {
    /**
     * Looks the player up by exact name and asserts that he is online.
     */
    private fun player(name: String) = server.server().getPlayerExact(name)!!

    private fun has(name: String, material: Material) = player(name).inventory.contains(material)

    /** /kit shows both kits; a click claims, right-click previews, the buttons open and go back. */
    @Test
    fun menuShowsBothKitsAndClickClaims() {
        run("join Alex", "tick 20")
        val menu = run("Alex: /kit")
        // The main menu lists the starter kit at slot 10 and the tools kit at 11.
        assertSaid(menu, "[Alex menu \"Kits (1/1)\"]", "10: STONE_SWORD", "Kit Inicial")
        assertSaid(menu, "11: IRON_PICKAXE", "Kit Herramientas")
        assertSaid(run("click Alex 11"), "[Alex]", "Has reclamado el kit", "Kit Herramientas")
        assertTrue(has("Alex", Material.IRON_AXE))
        // Right-click on a kit opens its preview without claiming it.
        assertSaid(run("click Alex 10 right"), "[Alex menu \"Vista previa - Kit Inicial\"]", "1: STONE_PICKAXE")
        assertSaid(run("click Alex 45"), "[Alex menu \"Kits (1/1)\"]", "10: STONE_SWORD")
        assertSaid(run("click Alex 50"), "[Alex menu \"Kits Premium (1/1)\"]", "49: ARROW")
        assertSaid(run("click Alex 49"), "[Alex menu \"Kits (1/1)\"]", "50: ENDER_CHEST")
        // Slot 48 closes the menu, so the "menu Alex" line no longer shows that title.
        assertNotSaid(run("click Alex 48", "menu Alex"), "Kits (1/1)")
    }

    /** /kit <id> claims once per cooldown; a full inventory refuses unless drops are on; preview claims. */
    @Test
    fun claimByIdCooldownAndFullInventory() {
        run("join Alex", "tick 20")
        assertSaid(run("Alex: /kit tools"), "[Alex]", "Has reclamado el kit")
        // The tools kit has a cooldown of 3600 seconds, and the second claim comes at once.
        assertSaid(run("Alex: /kit tools"), "[Alex]", "Debes esperar 3600 segundos")
        assertSaid(run("Alex: /kit nada"), "[Alex]", "no existe")
        // 2304 = 36 × 64, enough dirt to fill all 36 storage slots.
        run("give Alex DIRT 2304")
        assertSaid(run("Alex: /kit starter"), "[Alex]", "No tienes suficiente espacio")
        // The file is rewritten without a reload; the claim from the preview at slot 53 is
        // expected to drop what does not fit.
        File(dataFolder, "modulos/kits.yml").writeText("drop-items-when-full: true\n")
        val preview = run("Alex: /kit preview starter")
        assertSaid(preview, "[Alex menu \"Vista previa - Kit Inicial\"]", "0: STONE_SWORD")
        // Alex is not op, so the preview holds no anvil at 51.
        assertNotSaid(preview, "51: ANVIL")
        assertSaid(run("click Alex 53"), "[Alex]", "Has reclamado el kit", "Kit Inicial")
        val dropped = server.server().getWorld("world")!!.entities.filterIsInstance<org.bukkit.entity.Item>()
        assertTrue(dropped.any { it.itemStack.type == Material.STONE_SWORD })
    }

    /** Permission-required, one-time (kept across a restart), clear-inventory and auto-equip. */
    @Test
    fun permissionOneTimeClearAndEquip() {
        // The bread, and the helmet set on the next line, are what /kit create takes as the
        // contents of "guard".
        run("join Steve", "op Steve", "join Alex", "tick 20", "give Steve BREAD 2")
        player("Steve").inventory.helmet = ItemStack(Material.IRON_HELMET)
        // "close Steve" shuts the editor that /kit create opens, before the setting is changed.
        run("Steve: /kit create guard", "close Steve", "Steve: /kit set guard permission-required true")
        assertSaid(run("Alex: /kit guard"), "[Alex]", "No tienes permiso")
        run("perm Alex axoutils.kit.use.guard true", "Steve: /kit set guard one-time true",
            "Steve: /kit set guard clear-inventory true", "give Alex DIRT 5")
        assertSaid(run("Alex: /kit guard"), "[Alex]", "Has reclamado el kit")
        // The helmet goes straight to the armour slot on claim.
        assertEquals(Material.IRON_HELMET, player("Alex").inventory.helmet?.type)
        // clear-inventory removed the five dirt given before the claim.
        assertFalse(has("Alex", Material.DIRT))
        assertTrue(has("Alex", Material.BREAD))
        run("tick 5")
        restart()
        run("join Alex", "tick 20", "perm Alex axoutils.kit.use.guard true")
        // The one-time claim stays recorded after the restart, so the second claim is refused.
        assertSaid(run("Alex: /kit guard"), "[Alex]", "una única vez")
    }

    /** /createkit takes the inventory, opens the item editor; a shift-click adds, 53 saves and opens settings. */
    @Test
    fun createFromInventoryAndEditItems() {
        run("join Steve", "op Steve", "tick 20", "give Steve DIAMOND_SWORD")
        // The 60 sets the cooldown that the settings menu shows later as "Actual: 60s".
        assertSaid(run("Steve: /createkit pvp 60"), "[Steve menu \"Items del kit - pvp\"]", "0: DIAMOND_SWORD")
        // In this 54-slot editor, raw slots 81 to 89 are the hotbar, so 82 is hotbar slot 1, where
        // the apples land beside the sword in slot 0.
        run("give Steve GOLDEN_APPLE 3", "click Steve 82 shift")
        val saved = run("click Steve 53", "tick 2")
        assertSaid(saved, "[Steve]", "se guardaron")
        assertSaid(saved, "[Steve menu \"Configurar kit - pvp\"]", "11: CLOCK", "Actual: 60s")
        restart()
        run("join Steve", "tick 20")
        // After the restart the preview still shows the added apples at slot 1.
        assertSaid(run("Steve: /kit preview pvp"), "1: GOLDEN_APPLE x3")
    }

    /** /kit delete and /deletekit (console) remove the kit and its file; players may not. */
    @Test
    fun deleteRemovesKitAndFile() {
        run("join Steve", "op Steve", "join Alex", "tick 20")
        assertSaid(run("Alex: /kit delete tools"), "[Alex]", "permiso")
        assertSaid(run("Steve: /kit delete tools"), "[Steve]", "eliminado")
        // Deleting the kit also removes its file kits/tools.yml.
        assertFalse(File(dataFolder, "kits/tools.yml").exists())
        // The console deletes by /deletekit, with no player involved.
        assertSaid(run("/deletekit starter"), "[console]", "eliminado")
        assertSaid(run("Alex: /kit starter"), "[Alex]", "no existe")
    }

    /** /kit edit and shift-click open settings; toggles, the anvil prompt (warp module off) and /kit set save. */
    @Test
    fun editSettingsAndSet() {
        // Turns the warp module off in config.yml; the restart makes the server read it.
        File(dataFolder, "config.yml").let { it.writeText(it.readText().replace("  warp: true", "  warp: false")) }
        restart()
        run("join Steve", "op Steve", "tick 20", "Steve: /kit")
        // Shift-click on the kit at slot 10 opens its settings, where slot 22 shows a setting that
        // starts off.
        assertSaid(run("click Steve 10 shift"), "[Steve menu \"Configurar kit - Kit Inicial\"]", "22: GHAST_TEAR", "Desactivado")
        assertSaid(run("click Steve 22"), "22: GHAST_TEAR", "Activado")
        // Slot 11 opens the anvil prompt; the typed 90 is taken with slot 2, the anvil result
        // slot.
        run("click Steve 11", "anvil Steve 90", "click Steve 2")
        // Two ticks let the settings menu open again with the new cooldown.
        assertSaid(run("tick 2"), "11: CLOCK", "Actual: 90s")
        assertSaid(run("Steve: /kit set starter display-name Kit Nuevo"), "[Steve]", "guardada")
        // "abc" is not a number, and "color" is not a known field.
        assertSaid(run("Steve: /kit set starter cooldown abc"), "[Steve]", "Valor inválido")
        assertSaid(run("Steve: /kit set starter color rojo"), "[Steve]", "Campo desconocido")
        assertSaid(run("Steve: /kit edit starter"), "12: NAME_TAG", "Actual: Kit Nuevo")
        // The cooldown set in the anvil is written to the kit's file.
        assertTrue(File(dataFolder, "kits/starter.yml").readText().contains("cooldown: 90"))
    }

    /** /kit menus create links the new menu in main, list/open show it, delete removes both. */
    @Test
    fun kitMenusCreateListOpenDelete() {
        run("join Steve", "op Steve", "tick 20")
        assertSaid(run("Steve: /kit menus create vip"), "[Steve]", "creado")
        // The new menu is linked from main.yml by an [open-kit-menu] line.
        assertTrue(File(dataFolder, "menus/kits/main.yml").readText().contains("[open-kit-menu] vip"))
        // The listed order is alphabetical: kits, main, premium, vip.
        assertSaid(run("Steve: /kit menus list"), "[Steve]", "kits, main, premium, vip")
        assertSaid(run("Steve: /kit menus open vip"), "[Steve menu \"Kits Vip 1/1\"]", "49: ARROW")
        // The link added to main shows in the main menu as an ENDER_CHEST at slot 51.
        assertSaid(run("Steve: /kit"), "51: ENDER_CHEST", "Kits Vip")
        // main cannot be deleted.
        assertSaid(run("Steve: /kit menus delete main"), "[Steve]", "protegido")
        assertSaid(run("Steve: /kit menus delete vip"), "[Steve]", "eliminado")
        assertFalse(File(dataFolder, "menus/kits/vip.yml").exists())
        // Deleting vip removes its file and its link line from main.yml.
        assertFalse(File(dataFolder, "menus/kits/main.yml").readText().contains("vip"))
    }

    /** modulos/kits.yml first-join-kit is given to a new player only. */
    @Test
    fun firstJoinKit() {
        // The file holds only this key, and the join right after it has to give the starter kit.
        File(dataFolder, "modulos/kits.yml").writeText("first-join-kit: starter\n")
        assertSaid(run("join Alex", "tick 5"), "[Alex]", "Has reclamado el kit", "Kit Inicial")
        assertTrue(has("Alex", Material.STONE_SWORD))
        // A rejoin is not a first join, so no kit is given.
        assertNotSaid(run("quit Alex", "join Alex", "tick 5"), "Has reclamado")
    }

    /** The placement picker puts the kit in a chosen slot; the icon editor saves slot 13 as its icon. */
    @Test
    fun placementPickerAndIconEditor() {
        run("join Steve", "op Steve", "tick 20", "Steve: /kit edit tools")
        // Slot 10 of the settings opens the menu picker, which shows main at slot 1.
        assertSaid(run("click Steve 10"), "[Steve menu \"Elegir menú - Kit Herramientas\"]", "1: EMERALD_BLOCK", "ID: main")
        // Picking main opens its slot grid, where 20 is a free slot.
        assertSaid(run("click Steve 1"), "- posición\"]", "20: LIME_STAINED_GLASS_PANE")
        // The chosen slot 20 shows back in the settings at slot 10.
        assertSaid(run("click Steve 20"), "10: DROPPER", "Slot: 20")
        run("give Steve DIAMOND", "click Steve 29")
        // The click on 29 opened the icon editor, with ARROW at slot 22.
        assertSaid(run("menu Steve"), "[Steve menu \"Icono disponible - Kit Herramientas\"]", "22: ARROW")
        run("click Steve 54 shift", "click Steve 22")
        assertSaid(run("tick 2"), "[Steve menu \"Configurar kit")
        val menu = run("Steve: /kit")
        // The kit now shows at slot 20 with the diamond icon and no longer at 11.
        assertSaid(menu, "20: DIAMOND")
        assertNotSaid(menu, "11: IRON_PICKAXE")
    }

    /** A kit created while auto-add-created-to-menu is false stays out of the menu after a restart. */
    @Test
    fun createdKitStaysOutOfTheMenuAfterRestart() {
        // The file holds only this key, which has to keep a created kit out of the main menu.
        File(dataFolder, "modulos/kits.yml").writeText("auto-add-created-to-menu: false\n")
        run("join Steve", "op Steve", "tick 20", "give Steve BREAD 2", "Steve: /kit create guard", "close Steve")
        // The quoted id "guard" must not show in any menu line.
        assertNotSaid(run("Steve: /kit"), "\"guard\"")
        run("tick 5")
        restart()
        run("join Steve", "tick 20")
        assertNotSaid(run("Steve: /kit"), "\"guard\"")
        // The kit left out of the menu can still be claimed by id.
        assertSaid(run("close Steve", "Steve: /kit guard"), "[Steve]", "Has reclamado el kit")
    }

    /** The menu and slot pickers show the menu title with its placeholders filled. */
    @Test
    fun pickerTitlesFillPlaceholders() {
        run("join Steve", "op Steve", "tick 20", "Steve: /kit edit tools")
        // The picker shows the main menu title with its placeholders filled, "Kits (1/1)".
        assertSaid(run("click Steve 10"), "0: CHEST", "Kits (1/1)")
        // The slot picker's title is the filled menu title followed by " - posición".
        assertSaid(run("click Steve 0"), "[Steve menu \"Kits (1/1) - posición\"]")
    }
}
