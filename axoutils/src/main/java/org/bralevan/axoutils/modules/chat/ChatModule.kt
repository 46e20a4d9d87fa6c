/*
 * Builds the chat module's services when the module is enabled, and wires them into one event
 * listener and a set of commands. onEnable creates a single ChatService that the listener and the
 * message and reply commands all share, plus a JoinsService that only the listener uses.
 */
package org.bralevan.axoutils.modules.chat

import org.bralevan.axoutils.core.command.CommandRegistry
import org.bralevan.axoutils.core.config.ConfigManager
import org.bralevan.axoutils.core.hooks.HookManager
import org.bralevan.axoutils.core.module.PluginModule
import org.bralevan.axoutils.core.scheduler.Scheduler
import org.bralevan.axoutils.modules.chat.joins.JoinsService
import org.bralevan.axoutils.modules.user.UserService
import org.bukkit.plugin.Plugin

/**
 * A module that handles all chat-related functionality.
 */
class ChatModule(
    private val plugin: Plugin,
    private val configManager: ConfigManager,
    private val userService: UserService,
    private val hookManager: HookManager,
    private val scheduler: Scheduler,
    private val commandRegistry: CommandRegistry
) : PluginModule("chat", "Chat") {

    /**
     * Each call builds new service and listener objects rather than reusing ones from an earlier
     * enable.
     */
    override fun onEnable() {
        // Initialize services
        val chatService = ChatService(configManager, userService, hookManager)
        val joinsService = JoinsService(configManager, hookManager, scheduler)

        // Register listeners and commands using helpers
        registerListener(plugin, ChatListener(chatService, joinsService, userService))

        registerCommand(commandRegistry, MsgCommand(chatService))
        registerCommand(commandRegistry, ReplyCommand(chatService))
        // The commands from here on take only UserService, not ChatService.
        registerCommand(commandRegistry, SocialSpyCommand(userService))
        registerCommand(commandRegistry, ChatToggleCommand(userService))
        registerCommand(commandRegistry, MsgToggleCommand(userService))
        registerCommand(commandRegistry, MentionToggleCommand(userService))
        registerCommand(commandRegistry, IgnoreCommand(userService))
    }
}
