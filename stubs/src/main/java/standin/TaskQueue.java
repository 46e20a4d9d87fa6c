// Part of the server stand-in: one queue behind the Bukkit scheduler and Folia's global/region/entity/async schedulers.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * All schedulers share this queue and its tick counter, and every task (async ones too) runs on the
 * thread that calls {@link #runDue(long)}, so runs are deterministic.
 * <p>
 * The tick counter lives here: {@code runDue(tick)} makes {@code tick} the current tick (the server
 * calls it once per tick with 1, 2, 3, ...). A task scheduled with delay d runs at
 * {@code currentTick() + max(1, d)}: "now" (runTask, execute, run, runNow) means the next tick.
 * Async delays in TimeUnit convert at 50 ms per tick, rounded up. Scheduling may happen from any thread.
 * Exceptions thrown by a task are printed to stderr and do not stop the queue.
 */
public final class TaskQueue {
    private enum Kind { SYNC, ASYNC, GLOBAL, REGION, ENTITY, FOLIA_ASYNC }

    private final List<Entry> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    private final BukkitSched bukkit = new BukkitSched();
    private final Global global = new Global();
    private final Region region = new Region();
    private final Async async = new Async();

    public TaskQueue() {
    }

    public BukkitScheduler bukkitScheduler() {
        return bukkit;
    }

    public GlobalRegionScheduler global() {
        return global;
    }

    public RegionScheduler region() {
        return region;
    }

    public AsyncScheduler async() {
        return async;
    }

    /** The scheduler of one entity: its tasks run while it is not removed (a player: online, dead or alive; others: isValid()), else their "retired" callback runs once instead. */
    public EntityScheduler entityScheduler(Entity entity) {
        return new EntitySched(entity);
    }

    /** Folia retires an entity's scheduler when the entity is removed; a dead player is not removed until it leaves. */
    private static boolean removed(Entity entity) {
        return entity instanceof org.bukkit.entity.Player p ? !p.isOnline() : !entity.isValid();
    }

    /** Makes tick the current tick and runs, on the calling thread, every task due by then (by due tick, then scheduling order). */
    public void runDue(long tick) {
        List<Entry> due = new ArrayList<>();
        synchronized (this) {
            currentTick = tick;
            for (Entry e : tasks) if (!e.cancelled && e.nextRun <= tick) due.add(e);
            due.sort(Comparator.comparingLong((Entry e) -> e.nextRun).thenComparingInt(e -> e.id));
        }
        for (Entry e : due) {
            synchronized (this) {
                if (e.cancelled) continue;
                e.running = true;
            }
            try {
                if (e.entity != null && removed(e.entity)) {
                    e.cancel();
                    if (e.retired != null) e.retired.run();
                } else {
                    e.action.run();
                }
            } catch (Throwable t) {
                System.err.println("Task #" + e.id + " for " + (e.plugin == null ? "?" : e.plugin.getName()) + " generated an exception");
                t.printStackTrace();
            }
            synchronized (this) {
                e.running = false;
                if (e.period > 0 && !e.cancelled) e.nextRun = tick + e.period;
                else if (!e.cancelled) e.finished = true;
            }
        }
        synchronized (this) {
            tasks.removeIf(e -> e.cancelled || e.finished);
        }
    }

    private synchronized Entry add(Kind kind, Plugin plugin, long delay, long period, Entity entity, Runnable retired) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Entry e = new Entry(nextId++, kind, plugin, currentTick + Math.max(1, delay), period > 0 ? period : 0, entity, retired);
        tasks.add(e);
        return e;
    }

    private synchronized void cancelWhere(Plugin plugin, List<Kind> kinds) {
        for (Entry e : tasks) if (e.plugin.equals(plugin) && kinds.contains(e.kind)) e.cancel();
    }

    private static long toTicks(long time, TimeUnit unit) {
        long ms = unit.toMillis(time);
        return Math.max(1, (ms + 49) / 50);
    }

    /** One queued task; is the BukkitTask handle too. */
    private final class Entry implements BukkitTask {
        final int id;
        final Kind kind;
        final Plugin plugin;
        final long period;
        final Entity entity;
        final Runnable retired;
        long nextRun;
        Runnable action;
        boolean cancelled;
        boolean running;
        boolean finished;

        Entry(int id, Kind kind, Plugin plugin, long nextRun, long period, Entity entity, Runnable retired) {
            this.id = id;
            this.kind = kind;
            this.plugin = plugin;
            this.nextRun = nextRun;
            this.period = period;
            this.entity = entity;
            this.retired = retired;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            synchronized (TaskQueue.this) {
                cancelled = true;
            }
        }
    }

    /** Folia's handle on an entry. */
    private final class Handle implements ScheduledTask {
        Handle(Entry e) {
        }
    }

    private BukkitTask bukkitTask(Kind kind, Plugin plugin, Runnable task, long delay, long period) {
        synchronized (this) {
            Entry e = add(kind, plugin, delay, period, null, null);
            e.action = task;
            return e;
        }
    }

    private ScheduledTask foliaTask(Kind kind, Plugin plugin, Consumer<ScheduledTask> task, long delay, long period, Entity entity, Runnable retired) {
        synchronized (this) {
            Entry e = add(kind, plugin, delay, period, entity, retired);
            Handle h = new Handle(e);
            e.action = () -> task.accept(h);
            return h;
        }
    }

    private final class BukkitSched implements BukkitScheduler {
        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return bukkitTask(Kind.SYNC, plugin, task, 0, 0);
        }

        @Override
        public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
            return bukkitTask(Kind.ASYNC, plugin, task, 0, 0);
        }

        @Override
        public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
            return bukkitTask(Kind.SYNC, plugin, task, delay, 0);
        }

        @Override
        public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
            return bukkitTask(Kind.ASYNC, plugin, task, delay, 0);
        }

        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            return bukkitTask(Kind.SYNC, plugin, task, delay, period);
        }

        @Override
        public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
            return bukkitTask(Kind.ASYNC, plugin, task, delay, period);
        }

        /** Cancels every task of the plug-in, of every scheduler (as disabling a plug-in does). */
        @Override
        public void cancelTasks(Plugin plugin) {
            cancelWhere(plugin, List.of(Kind.values()));
        }

        @Override
        public boolean isQueued(int taskId) {
            synchronized (TaskQueue.this) {
                for (Entry e : tasks) if (e.id == taskId && !e.cancelled && !e.finished) return true;
                return false;
            }
        }
    }

    private final class Global implements GlobalRegionScheduler {
        @Override
        public void execute(Plugin plugin, Runnable run) {
            run(plugin, t -> run.run());
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return foliaTask(Kind.GLOBAL, plugin, task, 1, 0, null, null);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            return foliaTask(Kind.GLOBAL, plugin, task, delayTicks, 0, null, null);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            return foliaTask(Kind.GLOBAL, plugin, task, initialDelayTicks, Math.max(1, periodTicks), null, null);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            cancelWhere(plugin, List.of(Kind.GLOBAL));
        }
    }

    private final class Region implements RegionScheduler {
        @Override
        public void execute(Plugin plugin, Location location, Runnable run) {
            run(plugin, location, t -> run.run());
        }

        @Override
        public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
            return foliaTask(Kind.REGION, plugin, task, 1, 0, null, null);
        }
    }

    private final class Async implements AsyncScheduler {
        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return foliaTask(Kind.FOLIA_ASYNC, plugin, task, 1, 0, null, null);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            return foliaTask(Kind.FOLIA_ASYNC, plugin, task, toTicks(delay, unit), 0, null, null);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
            return foliaTask(Kind.FOLIA_ASYNC, plugin, task, toTicks(initialDelay, unit), toTicks(period, unit), null, null);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            cancelWhere(plugin, List.of(Kind.FOLIA_ASYNC));
        }
    }

    private final class EntitySched implements EntityScheduler {
        private final Entity entity;

        EntitySched(Entity entity) {
            this.entity = entity;
        }

        @Override
        public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
            return runDelayed(plugin, t -> run.run(), retired, delay) != null;
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            return runDelayed(plugin, task, retired, 1);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
            if (removed(entity)) return null;
            return foliaTask(Kind.ENTITY, plugin, task, delayTicks, 0, entity, retired);
        }
    }
}
