// Stand-in of the Paper API: something that holds permissions (PermissibleBase implements it; delegate to one).
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);

    PermissionAttachment addAttachment(Plugin plugin);
}
