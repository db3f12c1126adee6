// Stand-in for the Bukkit API, not the real Bukkit.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    private final boolean contextual;

    public MapRenderer() { this(false); }
    public MapRenderer(boolean contextual) { this.contextual = contextual; }
    public boolean isContextual() { return contextual; }
    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
