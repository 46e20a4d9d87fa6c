// Stand-in of the Minecraft server internals (Mojang names) that AxoUtils reaches by reflection.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria();

    public enum RenderType { INTEGER, HEARTS }
}
