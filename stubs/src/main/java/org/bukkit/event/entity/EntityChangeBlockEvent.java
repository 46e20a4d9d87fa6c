// Stand-in of the Paper API (the new block data is given as a Material).
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {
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
    private final Block block;

    public EntityChangeBlockEvent(Entity what, Block block, Material to) {
        super(what);
        // to is ignored, so Paper's getTo() and getBlockData() are absent.
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
