// Stand-in for Bukkit's scheduler: tasks run when the console advances ticks; asynchronous ones run one after another.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Scheduling methods return nothing here, so tasks stop only per plugin through cancelTasks,
 * unlike Bukkit, which returns cancellable tasks.
 */
public class BukkitScheduler {
    private record Task(JavaPlugin plugin, Runnable run, long next, long period) {}

    private final List<Task> tasks = new ArrayList<>();
    private CompletableFuture<Void> async = CompletableFuture.completedFuture(null);
    private long now;

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(plugin, task, now + Math.max(delay, 1), period));
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        runTaskTimer(plugin, task, delay, 0);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        async = async.thenRunAsync(task).exceptionally(e -> {
            e.printStackTrace();
            return null;
        });
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            now++;
            for (Task t : List.copyOf(tasks)) {
                if (t.next() > now || !tasks.remove(t)) continue;
                if (t.period() > 0) tasks.add(new Task(t.plugin(), t.run(), now + t.period(), t.period()));
                t.run().run();
            }
        }
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(t -> t.plugin() == plugin);
    }

    public void awaitAsync() {
        async.join();
    }
}
