// Stand-in of the Minecraft server internals (Mojang names): a player's connection. It records the packets it is
// sent and keeps the sidebar they describe; flush() prints "[Name sidebar] title: line1 / line2" when it changed.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundResetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.world.scores.DisplaySlot;
import standin.Out;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ServerGamePacketListenerImpl {
    private record Line(int score, String text) {
    }

    private final String playerName;
    public final List<Packet> sent = new ArrayList<>();
    private final Map<String, String> titles = new HashMap<>();
    private final Map<String, Map<String, Line>> scores = new HashMap<>();
    private String sidebar;
    private String printed = "";

    public ServerGamePacketListenerImpl(String playerName) {
        this.playerName = playerName;
    }

    /**
     * Only records the packet and updates the sidebar kept here, while Minecraft's method hands
     * the packet to the player's network connection.
     */
    public synchronized void send(Packet packet) {
        sent.add(packet);
        if (packet instanceof ClientboundSetObjectivePacket p) {
            String name = p.objective().getName();
            if (p.method() == 1) {
                titles.remove(name);
                scores.remove(name);
                if (name.equals(sidebar)) sidebar = null;
            } else {
                titles.put(name, p.objective().getDisplayName() == null ? "" : p.objective().getDisplayName().getString());
            }
        } else if (packet instanceof ClientboundSetDisplayObjectivePacket p && p.slot() == DisplaySlot.SIDEBAR) {
            sidebar = p.objective() == null ? null : p.objective().getName();
        } else if (packet instanceof ClientboundSetScorePacket p) {
            String text = p.display().map(Component::getString).orElse(p.owner());
            scores.computeIfAbsent(p.objectiveName(), k -> new LinkedHashMap<>()).put(p.owner(), new Line(p.score(), text));
        } else if (packet instanceof ClientboundResetScorePacket p) {
            Map<String, Line> lines = scores.get(p.objectiveName());
            if (lines != null) lines.remove(p.owner());
        }
    }

    /** Prints the sidebar if it changed since the last flush. */
    public synchronized void flush() {
        String now = sidebar == null || !titles.containsKey(sidebar) ? "" : titles.get(sidebar) + ": "
                + scores.getOrDefault(sidebar, Map.of()).values().stream()
                .sorted(Comparator.comparingInt(Line::score).reversed()).map(Line::text).collect(Collectors.joining(" / "));
        if (now.equals(printed)) return;
        printed = now;
        Out.line("[" + playerName + " sidebar] " + (now.isEmpty() ? "(none)" : now));
    }
}
