// Stand-in of the Paper API: org.bukkit.entity.Player (a concrete class here: state, permissions, and printing
// what the player sees through standin.Out).
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import standin.Life;
import standin.Out;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final PermissibleBase perm = new PermissibleBase(this);
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();
    private final Spigot spigot = new Spigot();
    private boolean playedBefore;
    private long firstPlayed;
    private long lastPlayed;
    private Component displayName;
    private Component playerListName;
    private Component tabHeader = Component.empty();
    private Component tabFooter = Component.empty();
    private boolean allowFlight;
    private boolean flying;
    private float walkSpeed = 0.2f;
    private float flySpeed = 0.1f;
    private int foodLevel = 20;
    private float saturation = 5f;
    private int level;
    private Location respawnLocation;
    private Scoreboard scoreboard;

    /** A player at the spawn of the server's first world. */
    public Player(Server server, String name, UUID uniqueId) {
        super(server, name, uniqueId, EntityType.PLAYER, server.getWorlds().get(0).getSpawnLocation());
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Prints one line per text line: "[Name] text" or "[Name channel] text". */
    private void print(String channel, String text) {
        String prefix = "[" + getName() + (channel == null ? "" : " " + channel) + "] ";
        for (String line : text.split("\n", -1)) Out.line(prefix + line);
    }

    // ---- messages, titles, sounds, tab ----

    @Override
    public void sendMessage(String message) {
        // Legacy section-sign colour codes are parsed and then dropped, so only plain text is
        // printed, where a client would show the colours.
        print(null, plain(LegacyComponentSerializer.legacySection().deserialize(message)));
    }

    @Override
    public void sendMessage(Component message) {
        print(null, plain(message));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    @Override
    public void sendMessage(Component message, ChatType.Bound boundChatType) {
        sendMessage(message);
    }

    @Override
    public void sendMessage(SignedMessage signedMessage, ChatType.Bound boundChatType) {
        Component shown = signedMessage.unsignedContent();
        sendMessage(shown != null ? shown : Component.text(signedMessage.message()));
    }

    @Override
    public void sendActionBar(Component message) {
        print("actionbar", plain(message));
    }

    @Override
    public void showTitle(Title title) {
        // The title's fade and stay times are ignored; on Paper they set how long the title is
        // shown.
        print("title", plain(title.title()) + " | " + plain(title.subtitle()));
    }

    /** Prints "[Name tab] header | footer" when either changed. */
    @Override
    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        if (plain(header).equals(plain(tabHeader)) && plain(footer).equals(plain(tabFooter))) return;
        tabHeader = header;
        tabFooter = footer;
        print("tab", plain(header) + " | " + plain(footer));
    }

    @Override
    public void sendPlayerListHeader(Component header) {
        sendPlayerListHeaderAndFooter(header, tabFooter);
    }

    @Override
    public void sendPlayerListFooter(Component footer) {
        sendPlayerListHeaderAndFooter(tabHeader, footer);
    }

    /**
     * The location is ignored and the sound is only printed; Bukkit plays it at that location.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        print("sound", sound.getKey().getKey() + " " + volume + " " + pitch);
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        print("sound", sound + " " + volume + " " + pitch);
    }

    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound) {
        print("sound", sound.name().value() + " " + sound.volume() + " " + sound.pitch());
    }

    /** Prints the open menu: one line per non-empty slot of its top inventory. */
    public void printOpenMenu() {
        InventoryView view = getOpenInventory();
        String prefix = "menu \"" + plain(view.title()) + "\"";
        String slots = view.getTopInventory().describe();
        print(prefix, slots.isEmpty() ? "(empty)" : slots);
    }

    @Override
    protected void opened(InventoryView view) {
        printOpenMenu();
    }

    // ---- names ----

    public Component displayName() {
        return displayName != null ? displayName : Component.text(getName());
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public String getDisplayName() {
        return LegacyComponentSerializer.legacySection().serialize(displayName());
    }

    public void setDisplayName(String name) {
        displayName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    public void playerListName(Component name) {
        if (!plain(name).equals(plain(playerListName))) print("listname", plain(name));
        playerListName = name;
    }

    // ---- online state ----

    @Override
    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    @Override
    public boolean isValid() {
        return isOnline() && !isDead();
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    /** Set by the server when the player joins (not Bukkit). */
    public void joined(boolean playedBefore, long firstPlayed, long lastPlayed) {
        this.playedBefore = playedBefore;
        this.firstPlayed = firstPlayed;
        this.lastPlayed = lastPlayed;
    }

    /**
     * Always 0 here; Bukkit reports the player's measured latency.
     */
    public int getPing() {
        return 0;
    }

    /** Prints "[Name kicked] reason" and the player leaves the server. */
    public void kick(Component reason) {
        print("kicked", plain(reason));
        server.quit(this);
    }

    // ---- commands and chat ----

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    // ---- permissions (PermissibleBase; op is kept by the server) ----

    @Override
    public boolean isOp() {
        return server.isOp(getUniqueId());
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(getUniqueId(), value);
    }

    @Override
    public boolean hasPermission(String name) {
        return perm.hasPermission(name);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        return perm.addAttachment(plugin);
    }

    // ---- visibility ----

    public void hidePlayer(Plugin plugin, Player other) {
        hidden.computeIfAbsent(other.getUniqueId(), k -> new HashSet<>()).add(plugin);
    }

    public void showPlayer(Plugin plugin, Player other) {
        Set<Plugin> by = hidden.get(other.getUniqueId());
        if (by == null) return;
        by.remove(plugin);
        if (by.isEmpty()) hidden.remove(other.getUniqueId());
    }

    public boolean canSee(Player other) {
        return !hidden.containsKey(other.getUniqueId());
    }

    // ---- health, food, experience ----

    /** Reaching 0 from above kills the player (standin.Life.die). */
    @Override
    public void setHealth(double health) {
        boolean wasAlive = getHealth() > 0;
        super.setHealth(health);
        if (wasAlive && health <= 0) Life.die(this);
    }

    /** The MAX_HEALTH attribute value (not Bukkit; for the server). */
    public double getMaxHealthValue() {
        return getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int value) { foodLevel = value; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float value) { saturation = value; }
    /**
     * There is no setLevel in this stub, unlike Bukkit's Player.
     */
    public int getLevel() { return level; }

    // ---- movement ----

    /** Creative and spectator may fly; survival and adventure stop flying, as vanilla does. */
    @Override
    public void setGameMode(GameMode mode) {
        super.setGameMode(mode);
        boolean canFly = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        allowFlight = canFly;
        flying = mode == GameMode.SPECTATOR || (canFly && flying);
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    public float getWalkSpeed() { return walkSpeed; }
    public float getFlySpeed() { return flySpeed; }

    public void setWalkSpeed(float value) {
        checkSpeed(value);
        walkSpeed = value;
    }

    public void setFlySpeed(float value) {
        checkSpeed(value);
        flySpeed = value;
    }

    private static void checkSpeed(float value) {
        // Values below -1 also get the message "is too high" here; Bukkit says "is too low" for
        // those.
        if (value < -1f || value > 1f) throw new IllegalArgumentException(value + " is too high");
    }

    public Location getRespawnLocation() {
        return respawnLocation == null ? null : respawnLocation.clone();
    }

    public void setRespawnLocation(Location location) {
        respawnLocation = location == null ? null : location.clone();
    }

    // ---- statistics, scoreboard ----

    public int getStatistic(Statistic statistic) {
        // Accepts any statistic, while Bukkit throws IllegalArgumentException for a statistic
        // whose type is not UNTYPED, since it needs a material or entity type.
        return statistics.getOrDefault(statistic, 0);
    }

    public void incrementStatistic(Statistic statistic) {
        // As in getStatistic, the statistic's type is not checked.
        statistics.merge(statistic, 1, Integer::sum);
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public Spigot spigot() {
        return spigot;
    }

    /** Player.Spigot: respawn. */
    public class Spigot {
        public void respawn() {
            // Calls Life.respawn whatever the player's health; Bukkit's respawn does nothing
            // unless the player is dead and online.
            Life.respawn(Player.this);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Player p && p.getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return "Player{name=" + getName() + "}";
    }
}
