// Stand-in for the Bukkit API, not the real Bukkit.
package org.bukkit;

import java.util.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import stubs.host.Host;

public final class Bukkit {
    private Bukkit() {}
    public static BukkitScheduler getScheduler() { return Host.current(); }
    public static PluginManager getPluginManager() { return Host.current(); }
    public static Player getPlayer(UUID id) { return Host.current().getPlayer(id); }
    public static MapView createMap(World world) { return Host.current().createMap(world); }
    /**
     * Always one world here; Bukkit lists every loaded world.
     */
    public static List<World> getWorlds() { return List.of(Host.current().world); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return Host.current().dispatch(sender, commandLine);
    }

    public static ConsoleCommandSender getConsoleSender() { return Host.current().console; }
}
