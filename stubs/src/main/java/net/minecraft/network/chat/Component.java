// Stand-in of the Minecraft server internals (Mojang names) that AxoUtils reaches by reflection.
package net.minecraft.network.chat;

/** A chat component; here it wraps the Adventure component it was made from. */
public class Component {
    private final net.kyori.adventure.text.Component adventure;

    public Component(net.kyori.adventure.text.Component adventure) {
        this.adventure = adventure;
    }

    public net.kyori.adventure.text.Component adventure() {
        return adventure;
    }

    /** Plain text. */
    public String getString() {
        return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(adventure);
    }
}
