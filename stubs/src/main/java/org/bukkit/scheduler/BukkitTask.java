package org.bukkit.scheduler;

/** Stand-in for a task that the scheduler holds. */
public interface BukkitTask {
}
