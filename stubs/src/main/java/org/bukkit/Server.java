// Stand-in of the Paper API: org.bukkit.Server, a concrete class here holding the server's state: worlds,
// players (online and known), ops, managers, the command map, the console and the tick clock of every scheduler.
package org.bukkit;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.Out;
import standin.TaskQueue;

public class Server {
    public static final String MINECRAFT_VERSION = "1.21.4";

    /** One queue behind every scheduler, run by {@link #tick()}. */
    public final TaskQueue tasks = new TaskQueue();
    private final String name;
    private final Thread mainThread = Thread.currentThread();
    private final Logger logger = Logger.getLogger("Minecraft");
    private final List<World> worlds = new ArrayList<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, Known> known = new LinkedHashMap<>();
    private final Set<UUID> ops = Collections.synchronizedSet(new HashSet<>());
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Console console = new Console();
    private long currentTick;
    private File playersFile;

    public Server() {
        this("Paper");
    }

    /** NAME is "Paper" or "Folia". */
    public Server(String name) {
        this.name = name;
        worlds.add(new World(this, "world", World.Environment.NORMAL));
        worlds.add(new World(this, "world_nether", World.Environment.NETHER));
        worlds.add(new World(this, "world_the_end", World.Environment.THE_END));
    }

    public String getName() { return name; }
    public String getVersion() { return "git-" + name + "-standin (MC: " + MINECRAFT_VERSION + ")"; }
    /**
     * These values are fixed at false and 20, while Paper reads online-mode and max-players from
     * server.properties.
     */
    public boolean getOnlineMode() { return false; }
    public int getMaxPlayers() { return 20; }
    public Logger getLogger() { return logger; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public CommandMap getCommandMap() { return commandMap; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public BukkitScheduler getScheduler() { return tasks.bukkitScheduler(); }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return tasks.global(); }
    public RegionScheduler getRegionScheduler() { return tasks.region(); }
    public AsyncScheduler getAsyncScheduler() { return tasks.async(); }

    /** One tick: world clocks, play time, then the tasks due on every scheduler. */
    public void tick() {
        currentTick++;
        for (World world : worlds) world.tick();
        for (Player player : online) player.incrementStatistic(Statistic.PLAY_ONE_MINUTE);
        tasks.runDue(currentTick);
    }

    // ---- worlds ----

    public List<World> getWorlds() {
        return Collections.unmodifiableList(worlds);
    }

    public World getWorld(String name) {
        for (World world : worlds) if (world.getName().equalsIgnoreCase(name)) return world;
        return null;
    }

    // ---- players ----

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    /** The online player with this exact name (any case), or null. */
    public Player getPlayerExact(String name) {
        for (Player p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** By exact name, else the online player whose name starts with it (the closest in length), as Bukkit does. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = p.getName().length() - lower.length();
                if (d < delta) {
                    found = p;
                    delta = d;
                }
            }
        }
        return found;
    }

    public Player getPlayer(UUID uuid) {
        for (Player p : online) if (p.getUniqueId().equals(uuid)) return p;
        return null;
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Online, else known (joined before), else a player never seen, with the offline-mode UUID. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        synchronized (known) {
            for (Known k : known.values()) if (k.name.equalsIgnoreCase(name)) return k;
        }
        return new Known(offlineUuid(name), name, 0, 0, null);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = getPlayer(uuid);
        if (player != null) return player;
        synchronized (known) {
            Known k = known.get(uuid);
            return k != null ? k : new Known(uuid, null, 0, 0, null);
        }
    }

    public boolean isOp(UUID uuid) {
        return ops.contains(uuid);
    }

    public void setOp(UUID uuid, boolean op) {
        if (op) ops.add(uuid);
        else ops.remove(uuid);
        savePlayers();
    }

    /**
     * Keeps the known players in FILE, as a server keeps its player data: read now, written as they leave and as ops
     * change. A line each: uuid name firstPlayed lastPlayed op world x y z yaw pitch.
     */
    public void keepPlayersIn(File file) {
        playersFile = file;
        if (!file.isFile()) return;
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] f = line.split(" ");
                UUID uuid = UUID.fromString(f[0]);
                if (Boolean.parseBoolean(f[4])) ops.add(uuid);
                known.put(uuid, new Known(uuid, f[1], Long.parseLong(f[2]), Long.parseLong(f[3]), new Location(getWorld(f[5]),
                        Double.parseDouble(f[6]), Double.parseDouble(f[7]), Double.parseDouble(f[8]), Float.parseFloat(f[9]), Float.parseFloat(f[10]))));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void savePlayers() {
        if (playersFile == null) return;
        StringBuilder out = new StringBuilder();
        synchronized (known) {
            for (Known k : known.values()) {
                Location l = k.location;
                out.append(String.format(Locale.ROOT, "%s %s %d %d %b %s %s %s %s %s %s%n", k.uuid, k.name, k.firstPlayed, k.lastPlayed,
                        isOp(k.uuid), l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()));
            }
        }
        try {
            Files.writeString(playersFile.toPath(), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A player joins: he is online and known, back where he left (the caller fires PlayerJoinEvent). */
    public void addPlayer(Player player) {
        long now = System.currentTimeMillis();
        synchronized (known) {
            Known before = known.get(player.getUniqueId());
            player.joined(before != null, before != null ? before.firstPlayed : now, before != null ? before.lastPlayed : now);
            if (before != null) player.setLocation(before.location);
            known.put(player.getUniqueId(), new Known(player.getUniqueId(), player.getName(), player.getFirstPlayed(), now, player.getLocation()));
        }
        online.add(player);
    }

    /** A player is offline (the caller fires PlayerQuitEvent). */
    public void removePlayer(Player player) {
        online.remove(player);
        synchronized (known) {
            known.put(player.getUniqueId(), new Known(player.getUniqueId(), player.getName(), player.getFirstPlayed(),
                    System.currentTimeMillis(), player.getLocation()));
        }
        savePlayers();
    }

    /** A player leaves: his view closes, PlayerQuitEvent fires, its message is broadcast and he is offline. */
    public void quit(Player player, PlayerQuitEvent.QuitReason reason) {
        if (!online.contains(player)) return;
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player,
                Component.text(player.getName() + " left the game", NamedTextColor.YELLOW), reason);
        pluginManager.callEvent(event);
        removePlayer(player);
        if (event.quitMessage() != null) broadcast(event.quitMessage());
    }

    public void quit(Player player) {
        quit(player, PlayerQuitEvent.QuitReason.KICKED);
    }

    // ---- commands, chat, broadcast ----

    /** Runs a command line (no leading '/'); an unknown command tells the sender so. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine)) return true;
        } catch (CommandException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace();
            return false;
        }
        sender.sendMessage("Unknown or incomplete command, see below for error: " + commandLine);
        return false;
    }

    /**
     * A line a player sends: "/cmd" fires PlayerCommandPreprocessEvent and runs the command; anything else fires
     * AsyncPlayerChatEvent, then AsyncChatEvent, and each viewer is sent the rendered message.
     */
    public void chat(Player player, String message) {
        if (message.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) dispatchCommand(event.getPlayer(), event.getMessage().substring(1));
            return;
        }
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(false, player, message, new LinkedHashSet<>(online));
        pluginManager.callEvent(legacy);
        if (legacy.isCancelled()) return;
        Set<Audience> viewers = new LinkedHashSet<>(legacy.getRecipients());
        viewers.add(console);
        Component text = Component.text(legacy.getMessage());
        AsyncChatEvent event = new AsyncChatEvent(false, player, viewers, ChatRenderer.defaultRenderer(), text, text, null);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        for (Audience viewer : event.viewers()) {
            viewer.sendMessage(event.renderer().render(player, player.displayName(), event.message(), viewer));
        }
    }

    /** Prints "[broadcast] text" once; returns how many players got it. */
    public int broadcast(Component message) {
        // No player is sent anything here, while Paper delivers the message to its recipients
        // instead of printing a single line.
        Out.line("[broadcast] " + PlainTextComponentSerializer.plainText().serialize(message));
        return online.size();
    }

    // ---- inventories ----

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, LegacyComponentSerializer.legacySection().deserialize(title));
    }

    /** A player who joined before and is offline now. */
    private final class Known implements OfflinePlayer {
        private final UUID uuid;
        private final String name;
        private final long firstPlayed;
        private final long lastPlayed;
        private final Location location;

        Known(UUID uuid, String name, long firstPlayed, long lastPlayed, Location location) {
            this.uuid = uuid;
            this.name = name;
            this.firstPlayed = firstPlayed;
            this.lastPlayed = lastPlayed;
            this.location = location;
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return uuid; }
        @Override public boolean isOnline() { return getPlayer() != null; }
        @Override public boolean hasPlayedBefore() { return firstPlayed != 0; }
        @Override public Player getPlayer() { return Server.this.getPlayer(uuid); }
        @Override public long getFirstPlayed() { return firstPlayed; }
        @Override public boolean isOp() { return Server.this.isOp(uuid); }
        @Override public void setOp(boolean value) { Server.this.setOp(uuid, value); }

        @Override
        public boolean equals(Object o) {
            return o instanceof OfflinePlayer p && uuid.equals(p.getUniqueId());
        }

        @Override
        public int hashCode() {
            return uuid.hashCode();
        }
    }

    /** The console: always op; prints "[console] text". */
    private final class Console implements ConsoleCommandSender {
        private final PermissibleBase perm = new PermissibleBase(this);

        @Override
        public void sendMessage(String message) {
            sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
        }

        @Override
        public void sendMessage(Component message) {
            for (String line : PlainTextComponentSerializer.plainText().serialize(message).split("\n", -1)) {
                Out.line("[console] " + line);
            }
        }

        @Override
        public void sendMessage(Component message, net.kyori.adventure.chat.ChatType.Bound boundChatType) {
            sendMessage(message);
        }

        @Override public Server getServer() { return Server.this; }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
        @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
        @Override public boolean hasPermission(String name) { return perm.hasPermission(name); }
        @Override public PermissionAttachment addAttachment(Plugin plugin) { return perm.addAttachment(plugin); }
    }
}
