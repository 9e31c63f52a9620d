// Stand-in for the Paper API (stubs/): a scheduled task, not Paper's own code.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
