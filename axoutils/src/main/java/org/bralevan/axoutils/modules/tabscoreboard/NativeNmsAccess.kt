/*
 * Builds vanilla sidebar packets and sends them to players through reflection on server internals,
 * converting Adventure components with the PaperAdventure bridge. Every class, field, constructor
 * and method handle is resolved in the property initializers, so an unsupported server fails when
 * this object is constructed rather than on the first send. Callers build an objective with
 * objective(), wrap it or its name in one of the packet builders, and deliver the result with
 * send(). One scoreboard created here backs every objective this instance builds.
 */
package org.bralevan.axoutils.modules.tabscoreboard

import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.util.Optional

import net.kyori.adventure.text.Component

import org.bukkit.entity.Player

internal class NativeNmsAccess {
    private val scoreboardClass = load("net.minecraft.world.scores.Scoreboard")
    private val objectiveClass = load("net.minecraft.world.scores.Objective")
    private val criteriaClass = load("net.minecraft.world.scores.criteria.ObjectiveCriteria")
    private val renderTypeClass = load("net.minecraft.world.scores.criteria.ObjectiveCriteria\$RenderType")
    private val displaySlotClass = load("net.minecraft.world.scores.DisplaySlot")
    private val vanillaComponentClass = load("net.minecraft.network.chat.Component")
    private val numberFormatClass = load("net.minecraft.network.chat.numbers.NumberFormat")
    private val packetClass = load("net.minecraft.network.protocol.Packet")

    /**
     * Passed to every objective constructor; objective() returns each new objective to the caller
     * without adding it anywhere in this class.
     */
    private val scoreboard = scoreboardClass.getConstructor().newInstance()
    /**
     * Static constants are read with get(null) because no receiver instance is needed.
     */
    private val dummyCriteria = criteriaClass.getField("DUMMY").get(null)
    private val integerRenderType = renderTypeClass.getField("INTEGER").get(null)
    private val sidebarSlot = displaySlotClass.getField("SIDEBAR").get(null)
    /**
     * Used as the number format of both the objective and every score packet, so no score number
     * is shown beside the lines.
     */
    private val blankNumberFormat = load("net.minecraft.network.chat.numbers.BlankFormat")
        .getField("INSTANCE")
        .get(null)
    private val asVanilla: Method = load("io.papermc.paper.adventure.PaperAdventure")
        .getMethod("asVanilla", Component::class.java)
    /**
     * The parameter types must match the constructor exactly, and objective() must pass its
     * arguments in this same order.
     */
    private val objectiveConstructor: Constructor<*> = objectiveClass.getConstructor(
        scoreboardClass,
        String::class.java,
        criteriaClass,
        vanillaComponentClass,
        renderTypeClass,
        java.lang.Boolean.TYPE,
        numberFormatClass
    )
    /**
     * The int argument is the packet method; the backend passes 0 to add, 1 to remove and 2 to
     * change.
     */
    private val objectivePacketConstructor = load("net.minecraft.network.protocol.game.ClientboundSetObjectivePacket")
        .getConstructor(objectiveClass, java.lang.Integer.TYPE)
    private val displayPacketConstructor = load("net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket")
        .getConstructor(displaySlotClass, objectiveClass)
    /**
     * Takes the owner, the objective name, the score, an optional display component and an
     * optional number format.
     */
    private val scorePacketConstructor = load("net.minecraft.network.protocol.game.ClientboundSetScorePacket")
        .getConstructor(
            String::class.java,
            String::class.java,
            java.lang.Integer.TYPE,
            Optional::class.java,
            Optional::class.java
        )
    private val resetScorePacketConstructor = load("net.minecraft.network.protocol.game.ClientboundResetScorePacket")
        .getConstructor(String::class.java, String::class.java)
    /**
     * These four handles form the path from a Bukkit player to its packet connection: getHandle,
     * then the connection field, then send.
     */
    private val craftPlayerClass = load("org.bukkit.craftbukkit.entity.CraftPlayer")
    private val getHandle = craftPlayerClass.getMethod("getHandle")
    private val serverPlayerClass = load("net.minecraft.server.level.ServerPlayer")
    private val connectionField = serverPlayerClass.getField("connection")
    private val connectionClass = load("net.minecraft.server.network.ServerGamePacketListenerImpl")
    private val sendPacket = connectionClass.getMethod("send", packetClass)

    fun objective(name: String, title: Component): Any {
        return objectiveConstructor.newInstance(
            scoreboard,
            name,
            dummyCriteria,
            vanilla(title),
            integerRenderType,
            false,
            blankNumberFormat
        )
    }

    fun objectivePacket(objective: Any, method: Int): Any {
        return objectivePacketConstructor.newInstance(objective, method)
    }

    fun displayPacket(objective: Any): Any {
        return displayPacketConstructor.newInstance(sidebarSlot, objective)
    }

    /**
     * The display component is what the line shows; the score only decides where the line sits.
     */
    fun scorePacket(owner: String, objectiveName: String, score: Int, display: Component): Any {
        return scorePacketConstructor.newInstance(
            owner,
            objectiveName,
            score,
            Optional.of(vanilla(display)),
            Optional.of(blankNumberFormat)
        )
    }

    /**
     * Removes the owner's entry from the named objective on the client.
     */
    fun resetScorePacket(owner: String, objectiveName: String): Any {
        return resetScorePacketConstructor.newInstance(owner, objectiveName)
    }

    fun send(player: Player, packet: Any) {
        // A player that is not a CraftPlayer fails with IllegalArgumentException, and a missing
        // connection fails with IllegalStateException.
        require(craftPlayerClass.isInstance(player)) { "El jugador ${player.name} no es una instancia CraftPlayer compatible" }
        val handle = getHandle.invoke(player)
        val connection = checkNotNull(connectionField.get(handle)) {
            "La conexión NMS de ${player.name} todavía no está disponible"
        }
        sendPacket.invoke(connection, packet)
    }

    /**
     * asVanilla is static, so it is invoked with a null receiver.
     */
    private fun vanilla(component: Component): Any = asVanilla.invoke(null, component)

    private fun load(name: String): Class<*> =
        try {
            Class.forName(name)
        } catch (error: ClassNotFoundException) {
            // The class name is kept in the message so the missing internal is visible in the
            // error.
            throw IllegalStateException("Falta la clase NMS $name; esta versión del servidor no es compatible", error)
        }
}
