// Stand-in of the Minecraft server internals (Mojang names) that AxoUtils reaches by reflection.
package net.minecraft.network.chat.numbers;

public interface NumberFormat {
}
