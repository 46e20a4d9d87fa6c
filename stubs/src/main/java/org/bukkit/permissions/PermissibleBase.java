// Stand-in of the Paper API: resolves permissions as Bukkit does (attachments with children, then registered defaults, then op).
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class PermissibleBase implements Permissible {
    private final ServerOperator opable;
    private final List<PermissionAttachment> attachments = new ArrayList<>();

    /** opable answers isOp/setOp (the Player or console owning this base). */
    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
    }

    @Override
    public boolean isOp() {
        return opable != null && opable.isOp();
    }

    @Override
    public void setOp(boolean value) {
        if (opable == null) throw new UnsupportedOperationException("Cannot change op value as no ServerOperator is set");
        opable.setOp(value);
    }

    /**
     * Effective values: every registered permission whose default applies (with its children),
     * then every attachment value (with children, inverted when false), later ones winning.
     */
    private synchronized Map<String, Boolean> effective() {
        // Rebuilt on every check, whereas Bukkit caches this map and rebuilds it only in
        // recalculatePermissions.
        Map<String, Boolean> out = new LinkedHashMap<>();
        PluginManager pm = Bukkit.getPluginManager();
        boolean op = isOp();
        if (pm != null) {
            for (Permission perm : pm.getDefaultPermissions(op)) apply(out, pm, perm.getName(), true, new HashSet<>());
        }
        for (PermissionAttachment a : attachments) {
            for (Map.Entry<String, Boolean> e : a.getPermissions().entrySet()) apply(out, pm, e.getKey(), e.getValue(), new HashSet<>());
        }
        return out;
    }

    private static void apply(Map<String, Boolean> out, PluginManager pm, String name, boolean value, Set<String> seen) {
        String key = name.toLowerCase(Locale.ROOT);
        if (!seen.add(key)) return;
        out.put(key, value);
        Permission perm = pm == null ? null : pm.getPermission(key);
        if (perm == null) return;
        for (Map.Entry<String, Boolean> child : perm.getChildren().entrySet()) {
            apply(out, pm, child.getKey(), child.getValue() == value, seen);
        }
    }

    @Override
    public boolean hasPermission(String inName) {
        // A null name throws NullPointerException here, whereas Bukkit checks it and throws
        // IllegalArgumentException.
        String name = inName.toLowerCase(Locale.ROOT);
        Boolean value = effective().get(name);
        if (value != null) return value;
        PluginManager pm = Bukkit.getPluginManager();
        Permission perm = pm == null ? null : pm.getPermission(name);
        return (perm != null ? perm.getDefault() : Permission.DEFAULT_PERMISSION).getValue(isOp());
    }

    @Override
    public synchronized PermissionAttachment addAttachment(Plugin plugin) {
        // No check that the plugin is non-null and enabled, which Bukkit rejects with
        // IllegalArgumentException.
        PermissionAttachment result = new PermissionAttachment(plugin, this);
        attachments.add(result);
        return result;
    }
}
