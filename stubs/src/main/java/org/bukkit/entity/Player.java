// Stand-in for the Bukkit API, not the real Bukkit.
package org.bukkit.entity;

import java.util.UUID;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender {
    UUID getUniqueId();
    boolean isOnline();
    PlayerInventory getInventory();
    void updateInventory();
    World getWorld();
    Location getLocation();
    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException(); }
    }
}
