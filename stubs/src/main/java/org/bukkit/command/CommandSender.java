// Stand-in of the Paper API: a player or the console running commands.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String m : messages) sendMessage(m);
    }

    Server getServer();

    String getName();

    default Component name() {
        return Component.text(getName());
    }
}
