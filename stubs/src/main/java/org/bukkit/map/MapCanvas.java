// Stand-in for the Bukkit API, not the real Bukkit.
package org.bukkit.map;

import java.awt.Color;

public interface MapCanvas {
    void setPixelColor(int x, int y, Color color);
}
