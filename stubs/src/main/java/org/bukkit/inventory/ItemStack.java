// Stand-in of the Paper API: a stack of items (material, amount, meta), serializable for YAML.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this(stack.type, stack.amount);
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of the meta (null for air); changes apply once given back with setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : newMeta(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    private static ItemMeta newMeta(Material type) {
        // Only player heads get their own meta kind here, while Paper gives many materials a
        // specific meta, such as books or potions.
        return type.name().equals("PLAYER_HEAD") ? new SkullMeta() : new ItemMeta();
    }

    /** "[name]": the custom name, else the material's English name (what a client shows). */
    public Component displayName() {
        // Paper builds this from a translatable name with hover text, so each player sees his own
        // language; here the enum name is title-cased, e.g. DIAMOND_SWORD gives Diamond Sword.
        Component name = meta != null && meta.hasDisplayName() ? meta.displayName() : Component.text(englishName(type));
        return Component.text("[").append(name).append(Component.text("]"));
    }

    private static String englishName(Material type) {
        StringBuilder sb = new StringBuilder();
        for (String word : type.name().toLowerCase(java.util.Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /** Same material and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(metaOrNull(), other.metaOrNull());
    }

    private ItemMeta metaOrNull() {
        return hasItemMeta() ? meta : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrNull());
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(this);
    }

    /** Map form stored in YAML: type, amount and (if any) meta. */
    @Override
    public Map<String, Object> serialize() {
        // Unlike Bukkit, no data-version key "v" is written, and the meta goes in as a plain map
        // rather than as a serializable meta object.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack stack = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
                map.get("amount") instanceof Number n ? n.intValue() : 1);
        Object rawMeta = map.get("meta");
        if (rawMeta instanceof ItemMeta m) {
            stack.setItemMeta(m);
        } else if (rawMeta instanceof Map<?, ?> m && !stack.type.isAir()) {
            ItemMeta meta = newMeta(stack.type);
            meta.load(m);
            stack.meta = meta;
        }
        return stack;
    }

    /** Plain text for the console: MATERIAL xN "name" | lore1 / lore2. */
    public String describe() {
        // describe exists only in this stub; Paper's ItemStack has no such member.
        StringBuilder sb = new StringBuilder(type.name()).append(" x").append(amount);
        if (meta != null && meta.hasDisplayName()) sb.append(" \"").append(plain(meta.displayName())).append('"');
        if (meta != null && meta.hasLore()) {
            List<Component> lore = meta.lore();
            sb.append(" | ").append(lore.stream().map(ItemStack::plain).collect(Collectors.joining(" / ")));
        }
        return sb.toString();
    }

    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    @Override
    public String toString() {
        return "ItemStack{" + describe() + "}";
    }
}
