// Stand-in for Bukkit's static access to the running server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return () -> id;
    }
}
