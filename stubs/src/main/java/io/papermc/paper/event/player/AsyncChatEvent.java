// Stand-in of the Paper API: a player chats; each viewer gets renderer().render(player, displayName, message(), viewer).
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Set<Audience> viewers;
    private ChatRenderer renderer;
    private Component message;
    private boolean cancelled;

    /**
     * originalMessage and signedMessage are ignored in this stub, unlike Paper, which keeps them
     * for originalMessage() and signedMessage().
     */
    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer, Component message,
                          Component originalMessage, SignedMessage signedMessage) {
        super(player, async);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
    }

    /** Mutable: removing an audience hides the message from it. */
    public Set<Audience> viewers() {
        return viewers;
    }

    public void renderer(ChatRenderer renderer) {
        if (renderer == null) throw new NullPointerException("renderer");
        this.renderer = renderer;
    }

    public ChatRenderer renderer() {
        return renderer;
    }

    /**
     * Read-only in this stub; Paper also offers message(Component) to replace the message.
     */
    public Component message() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
