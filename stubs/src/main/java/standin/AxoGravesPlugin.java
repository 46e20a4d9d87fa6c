// Stand-in of the AxoGraves plug-in: spawns a grave (fires GraveSpawnEvent) where a player dies.
package standin;

import org.bralevan.axograves.api.event.GraveSpawnEvent;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class AxoGravesPlugin extends HookPlugin implements Listener {
    @Override
    public void onEnable() {
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        Bukkit.getPluginManager().callEvent(new GraveSpawnEvent(event.getEntity(), event.getEntity().getLocation()));
    }
}
