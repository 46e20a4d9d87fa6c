// Stand-in of CraftBukkit's player (reached by reflection): the server's players are CraftPlayers with an NMS handle.
package org.bukkit.craftbukkit.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.bukkit.Server;
import org.bukkit.entity.Player;

import java.util.UUID;

public class CraftPlayer extends Player {
    private final ServerPlayer handle;

    public CraftPlayer(Server server, String name, UUID uuid) {
        super(server, name, uuid);
        handle = new ServerPlayer(new ServerGamePacketListenerImpl(name));
    }

    public ServerPlayer getHandle() {
        return handle;
    }
}
