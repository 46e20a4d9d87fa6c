// Stand-in of the Minecraft server internals (Mojang names) that AxoUtils reaches by reflection.
package net.minecraft.world.scores;

public class Scoreboard {
    public Scoreboard() {
    }
}
