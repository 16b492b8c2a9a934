// Stand-in of the BungeeCord proxy's task scheduler, for trying and testing the MaintenancePlus
// plug-in; it is not the proxy's. Tasks run on the caller's thread when advance() moves its clock
// on: the console moves it with real time, a test by any Duration at once.
package standin;

import java.time.Duration;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInScheduler implements TaskScheduler {

    private final Logger logger;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private long now;
    private int nextId;

    public StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    /** Moves the clock on, running every task that falls due, in due order. */
    public synchronized void advance(Duration by) {
        long until = now + by.toMillis();
        for (Task t = queue.peek(); t != null && t.due <= until; t = queue.peek()) {
            queue.poll();
            now = t.due;
            if (t.period > 0) {
                t.due += t.period;
                queue.add(t);
            }
            try {
                t.task.run();
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Task " + t.id + " of " + t.owner.getDescription().getName() + " failed", e);
            }
        }
        now = until;
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return schedule(owner, task, delay, 0, unit);
    }

    @Override
    public synchronized ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task t = new Task(nextId++, owner, task, now + unit.toMillis(delay), unit.toMillis(period));
        queue.add(t);
        return t;
    }

    @Override
    public synchronized void cancel(int id) {
        queue.removeIf(t -> t.id == id);
    }

    @Override
    public void cancel(ScheduledTask task) { throw new UnsupportedOperationException("cancel(ScheduledTask)"); }

    @Override
    public int cancel(Plugin plugin) { throw new UnsupportedOperationException("cancel(Plugin)"); }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) { throw new UnsupportedOperationException("runAsync"); }

    @Override
    public Unsafe unsafe() { throw new UnsupportedOperationException("unsafe"); }

    private final class Task implements ScheduledTask {
        final int id;
        final Plugin owner;
        final Runnable task;
        final long period;
        long due;

        Task(int id, Plugin owner, Runnable task, long due, long period) {
            this.id = id;
            this.owner = owner;
            this.task = task;
            this.due = due;
            this.period = period;
        }

        @Override public int getId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public Runnable getTask() { return task; }
        @Override public void cancel() { StandInScheduler.this.cancel(id); }
    }
}
