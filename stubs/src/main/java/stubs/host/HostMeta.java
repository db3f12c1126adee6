// Stand-in server host, not a real Minecraft server.
package stubs.host;

import java.util.*;
import org.bukkit.Material;
import org.bukkit.inventory.meta.*;
import org.bukkit.map.MapView;

public class HostMeta implements ItemMeta {
    private String name;
    private List<String> lore;

    /**
     * Only a filled map gets its own meta type here; Bukkit also gives other materials, such as
     * books and skulls, their own meta types.
     */
    public static ItemMeta of(Material type) { return type == Material.FILLED_MAP ? new OfMap() : new HostMeta(); }
    public boolean hasDisplayName() { return name != null; }
    public String getDisplayName() { return name; }
    public void setDisplayName(String name) { this.name = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public HostMeta clone() {
        try {
            return (HostMeta) super.clone(); // the lore list is never changed in place
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    static final class OfMap extends HostMeta implements MapMeta {
        private MapView view;

        public void setMapView(MapView view) { this.view = view; }
        public MapView getMapView() { return view; }
    }
}
