// Stand-in of the Paper API: meta of a player head, with its owner.
package org.bukkit.inventory.meta;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * A class here, whereas the Paper API declares SkullMeta as an interface that the server
 * implements.
 */
public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && owner == null;
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (owner != null) map.put("skull-owner", owner.getUniqueId().toString());
        return map;
    }

    @Override
    public void load(Map<?, ?> map) {
        super.load(map);
        Object id = map.get("skull-owner");
        if (id != null) owner = Bukkit.getOfflinePlayer(UUID.fromString(id.toString()));
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(ownerId(), ((SkullMeta) o).ownerId());
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(ownerId());
    }

    private UUID ownerId() {
        return owner == null ? null : owner.getUniqueId();
    }
}
