// Part of the server stand-in: the console line interpreter (see DESIGN.md "The console").
package standin;

import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.scoreboard.Scoreboard;
import org.geysermc.floodgate.api.FloodgateApi;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

final class Console {
    private final StandinServer owner;
    /** Owner of the permission attachments the console's "perm" gives; never registered or enabled. */
    private final HookPlugin permissions = new HookPlugin();

    Console(StandinServer owner) {
        this.owner = owner;
        permissions.init(owner.server(), new PluginDescriptionFile("console", "1.0", HookPlugin.class.getName()), owner.dir(), null, getClass().getClassLoader());
    }

    void run(String line) {
        try {
            dispatch(line.strip());
        } catch (RuntimeException e) {
            Out.line("[console] Error in \"" + line + "\": " + e);
            e.printStackTrace();
        }
    }

    private void dispatch(String line) {
        int colon = line.indexOf(": ");
        if (line.startsWith("/")) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line.substring(1));
            return;
        }
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            owner.server().chat(player(line.substring(0, colon)), line.substring(colon + 2));
            return;
        }
        String[] a = line.split(" ");
        switch (a[0]) {
            case "join" -> join(a[1], a.length > 2 && a[2].equalsIgnoreCase("bedrock"));
            case "quit" -> quit(player(a[1]));
            case "op" -> {
                Bukkit.getOfflinePlayer(a[1]).setOp(true);
                Out.line("[console] Made " + a[1] + " a server operator");
            }
            case "perm" -> player(a[1]).addAttachment(permissions).setPermission(a[2], a.length < 4 || Boolean.parseBoolean(a[3]));
            case "group" -> {
                LuckPermsPlugin lp = LuckPermsPlugin.get();
                if (lp == null) Out.line("[console] LuckPerms is not present");
                else lp.groups.put(player(a[1]).getUniqueId(), a[2]);
            }
            case "click" -> click(player(a[1]), Integer.parseInt(a[2]), a.length > 3 ? a[3] : "left", a.length > 4 ? Integer.parseInt(a[4]) : -1);
            case "close" -> player(a[1]).closeInventory();
            case "menu" -> player(a[1]).printOpenMenu();
            case "anvil" -> {
                Player p = player(a[1]);
                if (!(p.getOpenInventory() instanceof AnvilView anvil)) throw new IllegalArgumentException(a[1] + " has no anvil open");
                anvil.setRenameText(rest(line, 2));
            }
            case "give" -> player(a[1]).getInventory().addItem(new ItemStack(material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "hand" -> player(a[1]).getInventory().setItemInMainHand(new ItemStack(material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "move" -> move(player(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), a.length > 5 ? a[5] : null);
            case "damage" -> Life.damage(player(a[1]), Double.parseDouble(a[2]),
                    a.length > 3 ? EntityDamageEvent.DamageCause.valueOf(a[3].toUpperCase(Locale.ROOT)) : EntityDamageEvent.DamageCause.CUSTOM,
                    a.length > 4 ? player(a[4]) : null);
            case "kill" -> Life.damage(player(a[1]), Float.MAX_VALUE, EntityDamageEvent.DamageCause.KILL, null);
            case "bed" -> {
                Player p = player(a[1]);
                p.setRespawnLocation(new Location(p.getWorld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
                p.sendMessage("Respawn point set");
            }
            case "respawn" -> Life.respawn(player(a[1]));
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) {
                    owner.server().tick();
                    flushSidebars();
                }
            }
            case "papi" -> Out.line("[papi] " + PlaceholderAPI.setPlaceholders(player(a[1]), rest(line, 2)));
            case "vault" -> vault(a[1], a[2], a.length > 3 ? Double.parseDouble(a[3]) : 0);
            case "stop" -> owner.stop();
            default -> Out.line("[console] Unknown line: " + line);
        }
    }

    /** The text after the first N words of the line. */
    private static String rest(String line, int n) {
        String[] parts = line.split(" ", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    private static Player player(String name) {
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("Unknown material " + name);
        return m;
    }

    // ---- join / quit ----

    private void join(String name, boolean bedrock) {
        if (Bukkit.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), uuid);
        // The pre-login event fires synchronously inside the console line, whereas the server
        // fires it on a separate thread while the player connects.
        Bukkit.getPluginManager().callEvent(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            Out.line("[" + name + " kicked] " + PlainTextComponentSerializer.plainText().serialize(pre.kickMessage()));
            return;
        }
        if (bedrock) FloodgateApi.BEDROCK.add(uuid);
        CraftPlayer player = new CraftPlayer(owner.server(), name, uuid);
        owner.server().addPlayer(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        Bukkit.getPluginManager().callEvent(event);
        if (event.joinMessage() != null) Bukkit.broadcast(event.joinMessage());
    }

    void quit(Player player) {
        owner.server().quit(player, PlayerQuitEvent.QuitReason.DISCONNECTED);
        FloodgateApi.BEDROCK.remove(player.getUniqueId());
        Scoreboard.forgetSidebar(player.getName());
    }

    // ---- inventories ----

    /** A click on a raw slot of the open view: InventoryClickEvent, then (unless cancelled) what the click does. */
    private static void click(Player player, int rawSlot, String mode, int key) {
        InventoryView view = player.getOpenInventory();
        ClickType click = switch (mode) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "middle" -> ClickType.MIDDLE;
            case "drop" -> ClickType.DROP;
            case "number" -> ClickType.NUMBER_KEY;
            default -> throw new IllegalArgumentException("Unknown click " + mode);
        };
        int hotbar = click == ClickType.NUMBER_KEY ? key - 1 : -1;
        ItemStack current = view.getItem(rawSlot);
        ItemStack cursor = player.getItemOnCursor();
        boolean hasCurrent = current != null && !current.getType().isAir();
        boolean hasCursor = cursor != null && !cursor.getType().isAir();
        InventoryAction action = switch (click) {
            // A similar stack on the cursor always gives PLACE_ALL here, even when only part of it
            // fits, where the server reports PLACE_SOME; apply then moves only what fits.
            case LEFT -> !hasCurrent ? (hasCursor ? InventoryAction.PLACE_ALL : InventoryAction.NOTHING)
                    : !hasCursor ? InventoryAction.PICKUP_ALL
                    : cursor.isSimilar(current) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
            case RIGHT -> !hasCurrent ? (hasCursor ? InventoryAction.PLACE_ONE : InventoryAction.NOTHING)
                    : !hasCursor ? InventoryAction.PICKUP_HALF
                    : cursor.isSimilar(current) ? InventoryAction.PLACE_ONE : InventoryAction.SWAP_WITH_CURSOR;
            case SHIFT_LEFT -> hasCurrent ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
            // A creative middle click clones here even when the cursor already holds items, which
            // the server does not do.
            case MIDDLE -> hasCurrent && player.getGameMode() == org.bukkit.GameMode.CREATIVE ? InventoryAction.CLONE_STACK : InventoryAction.NOTHING;
            case DROP -> hasCurrent ? InventoryAction.DROP_ONE_SLOT : InventoryAction.NOTHING;
            default -> InventoryAction.HOTBAR_SWAP;
        };
        // Outside the window, every click here drops the whole cursor stack and keeps its
        // ClickType, while the server uses window-border click types and drops a single item on a
        // right click.
        if (rawSlot == InventoryView.OUTSIDE) action = hasCursor ? InventoryAction.DROP_ALL_CURSOR : InventoryAction.NOTHING;
        InventoryClickEvent event = new InventoryClickEvent(view, view.getSlotType(rawSlot), rawSlot, click, action, hotbar);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) return;
        apply(player, view, rawSlot, action, hotbar);
    }

    /** The vanilla result of a click action, on the state the listeners left. */
    private static void apply(Player player, InventoryView view, int rawSlot, InventoryAction action, int hotbar) {
        ItemStack current = view.getItem(rawSlot);
        ItemStack cursor = player.getItemOnCursor();
        switch (action) {
            case PICKUP_ALL -> {
                player.setItemOnCursor(current);
                view.setItem(rawSlot, null);
            }
            case PICKUP_HALF -> {
                ItemStack half = current.clone();
                half.setAmount((current.getAmount() + 1) / 2);
                current.setAmount(current.getAmount() / 2);
                view.setItem(rawSlot, current.getAmount() == 0 ? null : current);
                player.setItemOnCursor(half);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int have = current == null || current.getType().isAir() ? 0 : current.getAmount();
                int want = action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount();
                int moved = Math.min(want, cursor.getMaxStackSize() - have);
                if (moved <= 0) return;
                ItemStack placed = cursor.clone();
                placed.setAmount(have + moved);
                view.setItem(rawSlot, placed);
                cursor.setAmount(cursor.getAmount() - moved);
                player.setItemOnCursor(cursor.getAmount() == 0 ? null : cursor);
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(rawSlot, cursor);
                player.setItemOnCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory from = view.getInventory(rawSlot);
                // Shift-click always moves between the top and bottom inventories here, while the
                // server's own inventory view moves items between hotbar, storage and armor slots
                // instead.
                Inventory to = from == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                var left = to.addItem(current.clone());
                view.setItem(rawSlot, left.isEmpty() ? null : left.values().iterator().next());
            }
            case DROP_ONE_SLOT -> {
                ItemStack one = current.clone();
                one.setAmount(1);
                current.setAmount(current.getAmount() - 1);
                view.setItem(rawSlot, current.getAmount() == 0 ? null : current);
                player.getWorld().dropItemNaturally(player.getLocation(), one);
            }
            case DROP_ALL_CURSOR -> {
                player.getWorld().dropItemNaturally(player.getLocation(), cursor);
                player.setItemOnCursor(null);
            }
            case CLONE_STACK -> {
                ItemStack clone = current.clone();
                clone.setAmount(clone.getMaxStackSize());
                player.setItemOnCursor(clone);
            }
            case HOTBAR_SWAP -> {
                ItemStack inHotbar = player.getInventory().getItem(hotbar);
                player.getInventory().setItem(hotbar, current);
                view.setItem(rawSlot, inHotbar);
            }
            default -> {
            }
        }
    }

    // ---- movement ----

    private static void move(Player player, double x, double y, double z, String worldName) {
        Location from = player.getLocation();
        // A change of world here fires only PlayerMoveEvent, while on the server a world change
        // comes from a teleport, with PlayerTeleportEvent and PlayerChangedWorldEvent.
        World world = worldName == null ? from.getWorld() : Bukkit.getWorld(worldName);
        if (world == null) throw new IllegalArgumentException("Unknown world " + worldName);
        PlayerMoveEvent event = new PlayerMoveEvent(player, from.clone(), new Location(world, x, y, z, from.getYaw(), from.getPitch()));
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled() && event.getTo() != null) player.setLocation(event.getTo());
    }

    // ---- Vault ----

    private static void vault(String what, String name, double amount) {
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            Out.line("[vault] no economy provider");
            return;
        }
        Economy economy = rsp.getProvider();
        OfflinePlayer player = Bukkit.getOfflinePlayer(name);
        switch (what) {
            case "balance" -> Out.line("[vault] " + name + " balance: " + economy.getBalance(player));
            case "deposit", "withdraw" -> {
                EconomyResponse r = what.equals("deposit") ? economy.depositPlayer(player, amount) : economy.withdrawPlayer(player, amount);
                Out.line("[vault] " + what + " " + amount + " " + name + ": " + r.type + ", balance " + r.balance
                        + (r.errorMessage == null || r.errorMessage.isEmpty() ? "" : " (" + r.errorMessage + ")"));
            }
            default -> throw new IllegalArgumentException("vault balance|deposit|withdraw NAME [AMOUNT]");
        }
    }

    // ---- sidebars sent as packets ----

    void flushSidebars() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p instanceof CraftPlayer cp) cp.getHandle().connection.flush();
            Scoreboard.printSidebar(p.getName(), p.getScoreboard());
        }
    }
}
