// Stand-in for the Bukkit API, not the real Bukkit.
package org.bukkit;

public enum Material { AIR, FILLED_MAP, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, STONE, BREAD }
