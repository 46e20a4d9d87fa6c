// Stand-in of Paper's internals (reached by reflection): Adventure to vanilla component conversion.
package io.papermc.paper.adventure;

public final class PaperAdventure {
    private PaperAdventure() {
    }

    public static net.minecraft.network.chat.Component asVanilla(net.kyori.adventure.text.Component component) {
        return component == null ? null : new net.minecraft.network.chat.Component(component);
    }
}
