// Stand-in for the Bukkit API, not the real Bukkit.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item {
    ItemStack getItemStack();
    void remove();
}
