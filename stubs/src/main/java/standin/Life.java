// Part of the server stand-in: damage, death and respawn of players as the server does them.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;

public final class Life {
    private Life() {
    }

    /**
     * Fires EntityDamageEvent (EntityDamageByEntityEvent when a player attacks); unless cancelled, it is the last
     * damage cause, the attacker becomes the killer, the health is taken off, and the player dies when it reaches 0.
     */
    public static void damage(Player player, double amount, EntityDamageEvent.DamageCause cause, Player attacker) {
        if (player.isDead()) return;
        EntityDamageEvent event = attacker == null ? new EntityDamageEvent(player, cause, amount)
                : new EntityDamageByEntityEvent(attacker, player, cause, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        player.setLastDamageCause(event);
        if (attacker != null) player.setKiller(attacker);
        double health = Math.max(0, player.getHealth() - event.getFinalDamage());
        player.setHealth(health);
    }

    /**
     * The player dies: PlayerDeathEvent with his items as drops and the vanilla death message; then, unless the
     * inventory is kept, the inventory is cleared and the drops fall where he died; the death message is broadcast.
     * Player.setHealth(0) calls this once.
     */
    public static void die(Player player) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && !item.getType().isAir()) drops.add(item);
        }
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, 0, Component.text(player.getName() + " died"));
        Bukkit.getPluginManager().callEvent(event);
        if (!event.getKeepInventory()) player.getInventory().clear();
        Location at = player.getLocation();
        for (ItemStack item : event.getDrops()) {
            if (item != null && !item.getType().isAir()) at.getWorld().dropItemNaturally(at, item);
        }
        Component message = event.deathMessage();
        if (message != null) Bukkit.broadcast(message);
    }

    /** Brings a dead player back (PlayerRespawnEvent at his respawn location or the world spawn), full health. */
    public static void respawn(Player player) {
        if (!player.isDead()) return;
        Location bed = player.getRespawnLocation();
        Location spawn = bed != null ? bed : Bukkit.getWorlds().get(0).getSpawnLocation();
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, spawn, bed != null);
        Bukkit.getPluginManager().callEvent(event);
        player.setHealth(player.getMaxHealthValue());
        player.setFoodLevel(20);
        player.setKiller(null);
        player.setLocation(event.getRespawnLocation());
    }
}
