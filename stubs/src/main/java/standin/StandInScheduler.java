// Stand-in server (no Minecraft server here): a scheduler driven by ticks. Sync and async tasks both run on
// the tick they are due, on the thread that ticks.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks live in one list that each tick() scans in the order they were scheduled; unlike Bukkit,
 * an asynchronous timer runs inline during that scan, so it holds up the tick and sees state
 * changed by earlier tasks of the same tick.
 */
final class StandInScheduler implements BukkitScheduler {
    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            // A period of 0 means every tick; a negative one runs once.
            this.period = period == 0 ? 1 : period;
            this.due = tick + Math.max(1, delay);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    private final Logger logger;
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    void tick() {
        tick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.due > tick) {
                continue;
            }
            if (task.period > 0) {
                task.due = tick + task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.runnable.run();
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Task for " + task.plugin.getName() + " generated an exception", e);
            }
        }
    }

    void cancelTasks(Plugin plugin) {
        new ArrayList<>(tasks).stream().filter(t -> t.plugin == plugin).forEach(Task::cancel);
    }

    private BukkitTask add(Plugin plugin, Runnable runnable, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period);
    }
}
