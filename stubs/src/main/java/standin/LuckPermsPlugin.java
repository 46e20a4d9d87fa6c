// Stand-in of the LuckPerms plug-in: answers LuckPermsProvider.get() with the user lookups (primary group) the plug-in calls.
package standin;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.platform.PlayerAdapter;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LuckPermsPlugin extends HookPlugin {
    /** Primary group per player ("default" until the console's "group NAME GROUP"). */
    public final Map<UUID, String> groups = new ConcurrentHashMap<>();

    public static LuckPermsPlugin get() {
        return Bukkit.getPluginManager().getPlugin("LuckPerms") instanceof LuckPermsPlugin p ? p : null;
    }

    @Override
    public void onEnable() {
        provider("register", LuckPerms.class, api());
    }

    @Override
    public void onDisable() {
        provider("unregister");
    }

    private static void provider(String name, Object... argsAndTypes) {
        try {
            Method m = argsAndTypes.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(name)
                    : LuckPermsProvider.class.getDeclaredMethod(name, (Class<?>) argsAndTypes[0]);
            m.setAccessible(true);
            m.invoke(null, argsAndTypes.length == 0 ? new Object[0] : new Object[]{argsAndTypes[1]});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user is loaded while its player is online. */
    private User user(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return null;
        return proxy(User.class, (m, a) -> switch (m) {
            case "getUniqueId" -> uuid;
            case "getUsername" -> player.getName();
            // Primary groups come only from the groups map, with "default" for anyone absent,
            // unlike LuckPerms, which reads them from its stored user data.
            case "getPrimaryGroup" -> groups.getOrDefault(uuid, "default");
            default -> unsupported(m);
        });
    }

    private LuckPerms api() {
        UserManager users = proxy(UserManager.class, (m, a) -> switch (m) {
            case "getUser" -> {
                Player p = a[0] instanceof UUID u ? Bukkit.getPlayer(u) : Bukkit.getPlayerExact((String) a[0]);
                yield p == null ? null : user(p.getUniqueId());
            }
            case "isLoaded" -> user((UUID) a[0]) != null;
            default -> unsupported(m);
        });
        PlayerAdapter<?> adapter = proxy(PlayerAdapter.class, (m, a) -> switch (m) {
            case "getUser" -> user(((Player) a[0]).getUniqueId());
            default -> unsupported(m);
        });
        return proxy(LuckPerms.class, (m, a) -> switch (m) {
            // Fixed at "global" here, while LuckPerms returns the server name set in its
            // configuration.
            case "getServerName" -> "global";
            case "getUserManager" -> users;
            case "getPlayerAdapter" -> adapter;
            default -> unsupported(m);
        });
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    private static Object unsupported(String method) {
        throw new UnsupportedOperationException("LuckPerms stand-in: " + method);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(LuckPermsPlugin.class.getClassLoader(), new Class<?>[]{type}, (self, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return switch (m.getName()) {
                    case "equals" -> self == a[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> type.getSimpleName() + " (LuckPerms stand-in)";
                };
            }
            return answer.answer(m.getName(), a == null ? new Object[0] : a);
        });
    }
}
