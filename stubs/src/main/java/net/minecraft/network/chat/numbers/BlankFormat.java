// Stand-in of the Minecraft server internals (Mojang names) that AxoUtils reaches by reflection.
package net.minecraft.network.chat.numbers;

public final class BlankFormat implements NumberFormat {
    public static final BlankFormat INSTANCE = new BlankFormat();

    private BlankFormat() {
    }
}
