// Stand-in of the Paper API: an item's meta (name, lore, enchantments, flags, model data, damage).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta implements Damageable, Cloneable {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private int damage;

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public String getDisplayName() {
        return displayName == null ? "" : LEGACY.serialize(displayName);
    }

    public void setDisplayName(String name) {
        displayName = name == null ? null : LEGACY.deserialize(name);
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<? extends Component> lines) {
        lore = lines == null ? null : new ArrayList<>(lines);
    }

    public List<String> getLore() {
        return lore == null ? null : lore.stream().map(LEGACY::serialize).collect(java.util.stream.Collectors.toList());
    }

    public void setLore(List<String> lines) {
        lore = lines == null ? null : lines.stream().map(l -> (Component) LEGACY.deserialize(l)).collect(java.util.stream.Collectors.toList());
    }

    /**
     * The restriction flag is ignored, so any level is stored; Paper's meta, unless told to ignore
     * restrictions, refuses a level outside the enchantment's start-to-max range and returns
     * false.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public boolean hasDamage() {
        return damage > 0;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    /** True when nothing is set, so the stack counts as having no meta. */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty()
                && customModelData == null && damage == 0;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The map stored under "meta" when an ItemStack is serialized (texts as MiniMessage). */
    public Map<String, Object> serialize() {
        // Bukkit's meta also writes a "meta-type" key and stores names and lore as JSON text
        // rather than MiniMessage.
        MiniMessage mm = MiniMessage.miniMessage();
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("display-name", mm.serialize(displayName));
        if (lore != null) map.put("lore", lore.stream().map(mm::serialize).collect(java.util.stream.Collectors.toList()));
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.forEach((k, v) -> e.put(k.getKey().getKey(), v));
            map.put("enchants", e);
        }
        if (!flags.isEmpty()) map.put("ItemFlags", flags.stream().map(Enum::name).collect(java.util.stream.Collectors.toList()));
        if (customModelData != null) map.put("custom-model-data", customModelData);
        if (damage != 0) map.put("Damage", damage);
        return map;
    }

    /** Reads back what {@link #serialize()} wrote. */
    public void load(Map<?, ?> map) {
        MiniMessage mm = MiniMessage.miniMessage();
        Object name = map.get("display-name");
        if (name != null) displayName = mm.deserialize(name.toString());
        if (map.get("lore") instanceof List<?> l) {
            lore = new ArrayList<>();
            for (Object o : l) lore.add(mm.deserialize(String.valueOf(o)));
        }
        if (map.get("enchants") instanceof Map<?, ?> e) {
            e.forEach((k, v) -> {
                Enchantment ench = Enchantment.getByKey(NamespacedKey.minecraft(k.toString()));
                if (ench != null) enchants.put(ench, ((Number) v).intValue());
            });
        }
        if (map.get("ItemFlags") instanceof List<?> f) {
            for (Object o : f) flags.add(ItemFlag.valueOf(o.toString()));
        }
        if (map.get("custom-model-data") instanceof Number n) customModelData = n.intValue();
        if (map.get("Damage") instanceof Number n) damage = n.intValue();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemMeta m) || m.getClass() != getClass()) return false;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && flags.equals(m.flags)
                && Objects.equals(customModelData, m.customModelData) && damage == m.damage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, customModelData, damage);
    }
}
