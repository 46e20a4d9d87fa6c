// Stand-in of the Paper API: item meta that carries durability damage (every ItemMeta here).
package org.bukkit.inventory.meta;

public interface Damageable {
    boolean hasDamage();

    int getDamage();

    void setDamage(int damage);
}
