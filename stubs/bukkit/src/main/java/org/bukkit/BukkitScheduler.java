// Stand-in scheduler: repeating tasks run on the stand-in Server's main thread, 20 ticks a second.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final class Task {
        final Runnable runnable;
        final long period;
        long next;

        Task(Runnable runnable, long next, long period) { this.runnable = runnable; this.next = next; this.period = period; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long ticks;

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // Returns nothing, unlike Bukkit, whose runTaskTimer returns a BukkitTask that can cancel
        // the task.
        tasks.add(new Task(task, ticks + delayTicks, periodTicks));
    }

    void tick() {
        ticks++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.next <= ticks) {
                task.next += task.period;
                task.runnable.run();
            }
        }
    }
}
