// Stand-in of the Minecraft server internals (Mojang names) that AxoUtils reaches by reflection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.Objective;

/** Method 0 = add, 1 = remove, 2 = change. */
public record ClientboundSetObjectivePacket(Objective objective, int method) implements Packet {
}
