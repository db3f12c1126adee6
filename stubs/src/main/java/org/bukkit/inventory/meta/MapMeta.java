// Stand-in for the Bukkit API, not the real Bukkit.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    void setMapView(MapView map);
    MapView getMapView();
}
