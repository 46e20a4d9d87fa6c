// Stand-in of the AxoGraves plug-in: spawns a grave (fires GraveSpawnEvent) where a player died, on the next tick.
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
        var at = event.getEntity().getLocation();
        event.getEntity().getScheduler().run(this, t -> Bukkit.getPluginManager().callEvent(new GraveSpawnEvent(event.getEntity(), at)), null);
    }
}
