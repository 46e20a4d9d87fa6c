package org.bralevan.axoutils

import net.kyori.adventure.text.Component
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Test

/** Chat format, item tag, mentions, private messages and join/quit actions. */
class ChatTest : ServerTest() {
    @Test
    fun chatLineTakesGroupFormatPlaceholdersColoursAndItem() {
        run("join Steve", "join Alex", "tick 20", "group Steve admin", "hand Steve DIAMOND_SWORD", "perm Alex axoutils.chat.minimessage true")
        val out = run("Steve: hola &cRojo <red>x</red> [item]", "Alex: hey &cRojo <red>mm</red>")
        // Sin permisos: ni colores & ni etiquetas; el grupo de LuckPerms elige el formato
        assertSaid(out, "[Alex] [Admin] Steve: hola cRojo <red>x</red> [x1 [Diamond Sword]]")
        // MiniMessage sin el permiso de color: las etiquetas se aplican, los & no; formato por defecto con PAPI
        assertSaid(out, "[Steve] [0.00$] Alex: hey cRojo mm")
    }

    @Test
    fun mentionPingsUnlessToggledOff() {
        run("join Steve", "join Alex", "tick 20")
        val out = run("Steve: hola Alex")
        assertSaid(out, "[Alex actionbar]", "Steve te ha mencionado")
        assertSaid(out, "[Alex]", "Steve: hola @Alex")
        assertSaid(run("Alex: /mentiontoggle"), "[Alex]", "desactivad")
        assertNotSaid(run("Steve: hola Alex"), "[Alex actionbar]")
    }

    /** Without the MiniMessage permission a typed backslash does not free the tag after it. */
    @Test
    fun backslashDoesNotFreeTags() {
        run("join Steve", "join Alex", "tick 20")
        assertSaid(run("Steve: probe \\<red>evil</red>"), "[Alex]", "probe \\<red>evil</red>")
    }

    /** The item tag shows an item's name as named (on an anvil); tags in it are not applied. */
    @Test
    fun itemTagKeepsTagsOfAnItemName() {
        run("join Steve", "join Alex", "tick 20")
        val sword = ItemStack(Material.DIAMOND_SWORD).apply { itemMeta = itemMeta.also { it.displayName(Component.text("<red>Rojo</red>")) } }
        server.server().getPlayerExact("Alex")!!.inventory.setItemInMainHand(sword)
        assertSaid(run("Alex: mira [item]"), "[Steve]", "Alex: mira [x1 [<red>Rojo</red>]]")
    }

    /** Mentions are whole words, and a typed @ is not doubled. */
    @Test
    fun mentionIsWholeWordAndTakesTypedAt() {
        run("join Steve", "join Alex", "join Bob", "tick 20")
        assertNotSaid(run("Steve: hola Bobby"), "[Bob actionbar]")
        assertSaid(run("Steve: hola @Alex"), "[Bob]", "Steve: hola @Alex")
    }

    @Test
    fun privateMessagesRepliesTogglesSpyIgnoreAndChatToggle() {
        run("join Steve", "join Alex", "join Bob", "op Bob", "tick 20", "Bob: /socialspy")
        var out = run("Steve: /msg Alex hola")
        assertSaid(out, "[Alex] [Steve -> Tú] hola")
        assertSaid(out, "[Bob]", "Spy", "Steve -> Alex: hola")
        assertSaid(run("Alex: /r buenas"), "[Steve] [Alex -> Tú] buenas")
        run("Alex: /msgtoggle")
        assertSaid(run("Steve: /msg Alex otra"), "[Steve]", "tiene desactivados los mensajes privados")
        run("Alex: /msgtoggle", "Alex: /ignore Steve")
        out = run("Steve: /w Alex x", "Steve: hola a todos")
        assertSaid(out, "[Steve]", "te tiene ignorado")
        assertNotSaid(out, "[Alex]", "hola a todos")
        run("Alex: /ignore Steve", "Bob: /chattoggle")
        out = run("Steve: hola otra vez", "Bob: hey")
        assertSaid(out, "[Alex]", "hola otra vez")
        assertNotSaid(out, "[Bob]", "hola otra vez")
        assertSaid(out, "[Bob]", "chat general desactivado")
    }

    @Test
    fun joinAndQuitActionsByFormat() {
        var out = run("join Steve", "tick 5")
        assertSaid(out, "[broadcast]", "Bienvenido por primera vez, Steve")
        assertSaid(out, "[Steve title]", "Bienvenido")
        assertSaid(run("quit Steve"), "[broadcast]", "[-] Steve")
        out = run("join Steve", "tick 30")
        assertSaid(out, "[broadcast]", "[+] Steve")
        assertSaid(out, "[Steve]", "Hola de nuevo")
        // Quien se va durante un [DELAY] no recibe las acciones siguientes
        assertNotSaid(run("quit Steve", "join Steve", "quit Steve", "tick 30"), "Hola de nuevo")
        // Los operadores entran y salen en silencio (axoutils.join.silent)
        run("op Steve")
        assertNotSaid(run("join Steve", "tick 30", "quit Steve"), "[broadcast]", "Steve")
    }
}
