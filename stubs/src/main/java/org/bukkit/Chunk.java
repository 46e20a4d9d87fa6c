// Stand-in of the Paper API: org.bukkit.Chunk (chunks of the stand-in's worlds are always loaded).
package org.bukkit;

import org.bukkit.block.Block;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }

    public boolean isLoaded() {
        return true;
    }

    public boolean load() {
        return true;
    }

    public Block getBlock(int bx, int y, int bz) {
        return world.getBlockAt((x << 4) + bx, y, (z << 4) + bz);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return (world.getName().hashCode() * 31 + x) * 31 + z;
    }
}
