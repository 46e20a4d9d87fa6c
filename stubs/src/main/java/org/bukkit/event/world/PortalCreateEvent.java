// Stand-in of the Paper API (the portal's blocks are given as Blocks).
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PortalCreateEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    /**
     * Blocks, entity and reason are ignored; Paper returns them from getBlocks, getEntity and
     * getReason.
     */
    public PortalCreateEvent(List<Block> blocks, World world, Entity entity, CreateReason reason) {
        super(world);
    }

    public enum CreateReason { FIRE }
}
