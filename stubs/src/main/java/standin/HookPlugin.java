// Part of the server stand-in: a stand-in plug-in (PlaceholderAPI, Vault, LuckPerms, ...) registered under its name.
package standin;

import org.bukkit.plugin.java.JavaPlugin;

public class HookPlugin extends JavaPlugin {
}
