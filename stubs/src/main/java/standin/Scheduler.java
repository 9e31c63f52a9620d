// Stand-in (stubs/): a tick scheduler; sync tasks run on the main thread at their tick, async ones on a pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler {
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stand-in async worker");
        t.setDaemon(true);
        return t;
    });
    private final List<Task> pending = new ArrayList<>();
    private final BiConsumer<Plugin, Throwable> onError;
    private long tick;
    private int nextId = 1;
    private int running;

    Scheduler(BiConsumer<Plugin, Throwable> onError) { this.onError = onError; }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long due;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable body, boolean sync, long due) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.due = due;
        }

        @Override
        public void cancel() { cancelled = true; }

        void run() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable t) {
                onError.accept(owner, t);
            }
        }
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable body, boolean sync, long delay) {
        Task task = new Task(nextId++, plugin, body, sync, tick + Math.max(1, delay));
        if (!sync && delay <= 0) submit(task);
        else pending.add(task);
        return task;
    }

    private synchronized void submit(Task task) {
        running++;
        pool.execute(() -> {
            try {
                task.run();
            } finally {
                synchronized (Scheduler.this) {
                    running--;
                    Scheduler.this.notifyAll();
                }
            }
        });
    }

    /** One tick, on the main thread: runs the sync tasks that are due and hands due async ones to the pool. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            pending.stream().filter(t -> t.due <= tick).sorted(Comparator.comparingInt(t -> t.id)).forEach(due::add);
            pending.removeAll(due);
        }
        for (Task t : due) {
            if (t.sync) t.run();
            else submit(t);
        }
    }

    /** Waits until no async task is running (at most 30 s). */
    public synchronized void awaitAsync() {
        long end = System.currentTimeMillis() + 30_000;
        while (running > 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) throw new IllegalStateException("Async tasks still running after 30 s");
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void shutdown() { pool.shutdownNow(); }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay); }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay);
    }

    /**
     * Only tasks still waiting for their tick are dropped, and their cancelled flag stays unset; a
     * task already given to the pool runs on, whereas Bukkit marks every pending and running task
     * of the plugin cancelled.
     */
    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        pending.removeIf(t -> t.owner == plugin);
    }
}
