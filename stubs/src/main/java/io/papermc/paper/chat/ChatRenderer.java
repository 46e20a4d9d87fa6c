// Stand-in of the Paper API: renders a chat message for one viewer.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** The vanilla look: "<DisplayName> message". */
    static ChatRenderer defaultRenderer() {
        return (source, displayName, message, viewer) ->
                Component.text("<").append(displayName).append(Component.text("> ")).append(message);
    }
}
