// Stand-in of the Paper API: org.bukkit.OfflinePlayer (Player implements it; the server answers for the others).
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    /** The online player, or null. */
    Player getPlayer();

    long getFirstPlayed();
}
