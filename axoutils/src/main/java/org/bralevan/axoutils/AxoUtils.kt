/*
 * Entry point of the Bukkit plugin. onLoad publishes the instance in the companion. onEnable
 * starts bStats metrics, makes sure the data folder exists, prints a gradient banner to the
 * console and hands the rest of startup to CoreBootstrap. onDisable asks that bootstrap, when one
 * was created, to release everything and then logs the shutdown message.
 */
package org.bralevan.axoutils

import java.nio.file.Files

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder

import org.bralevan.axoutils.core.text.sendMsg
import org.bstats.bukkit.Metrics
import org.bukkit.plugin.java.JavaPlugin

class AxoUtils : JavaPlugin() {
    /**
     * Set before CoreBootstrap.enable() runs, so onDisable also tears down what a failed enable
     * had already started.
     */
    var bootstrap: CoreBootstrap? = null
        private set

    override fun onLoad() {
        // Set in onLoad, which the server calls before onEnable, so code reached from enable can
        // read instance; reading the lateinit property before onLoad throws.
        instance = this
    }

    override fun onEnable() {
        Metrics(this, BSTATS_PLUGIN_ID)

        if (!dataFolder.exists()) {
            Files.createDirectories(dataFolder.toPath())
        }

        // Each banner row is passed as an unparsed placeholder, so its backslashes, slashes and
        // angle brackets stay literal text instead of being read as MiniMessage tags; only the
        // gradient wrapper around it is parsed.
        listOf(
            "    _____                  ____ ___   __  .__.__          ",
            "  /  _  \\ ___  _______   |    |   \\_/  |_|__|  |   ______",
            " /  /_\\  \\\\  \\/  /  _ \\  |    |   /\\   __\\  |  |  /  ___/",
            "/    |    \\>    <  <_> ) |    |  /  |  | |  |  |__\\___ \\ ",
            "\\____|__  /__/\\_ \\____/  |______/   |__| |__|____/____  >",
            "        \\/      \\/                                    \\/ "
        ).forEach { line ->
            server.consoleSender.sendMsg(
                "<gradient:#A855F7:#38BDF8:#2DD4BF><art></gradient>",
                Placeholder.unparsed("art", line)
            )
        }
        server.consoleSender.sendMsg(
            "  " +
                "<gradient:#A855F7:#38BDF8:#2DD4BF><bold>AxoUtils</bold></gradient> " +
                "<dark_gray>•</dark_gray> " +
                "<gray>v${pluginMeta.version}</gray> " +
                "<dark_gray>•</dark_gray> " +
                "<#2DD4BF>Plugin modular activado para ${server.name}</#2DD4BF>"
        )

        // Assigned before enable() runs; if enable throws, disable() still releases what was registered.
        CoreBootstrap(this).also { bootstrap = it }.enable()
    }

    override fun onDisable() {
        // Safe call because bootstrap stays null when onEnable failed before the assignment, for
        // example if metrics or folder creation threw.
        bootstrap?.disable()
        server.consoleSender.sendMsg("<gradient:#A855F7:#38BDF8:#2DD4BF>[AxoUtils]</gradient> <red>Plugin desactivado correctamente.</red>")
    }

    companion object {
        private const val BSTATS_PLUGIN_ID = 34020
        lateinit var instance: AxoUtils
            private set
    }
}
