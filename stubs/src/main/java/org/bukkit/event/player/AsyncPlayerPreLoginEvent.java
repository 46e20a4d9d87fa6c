// Stand-in of the Paper API: fired before a player logs in; disallow() keeps them out with a message.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();
    private final UUID uniqueId;

    /**
     * The name and address are ignored here, unlike Paper, which keeps them for getName and
     * getAddress.
     */
    public AsyncPlayerPreLoginEvent(String name, InetAddress ipAddress, UUID uniqueId) {
        super(true);
        this.uniqueId = uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        return message;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public enum Result { ALLOWED, KICK_BANNED }
}
