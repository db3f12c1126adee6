// Stand-in for the Bukkit API, not the real Bukkit.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
