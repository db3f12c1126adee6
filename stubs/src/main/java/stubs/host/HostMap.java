// Stand-in server host, not a real Minecraft server.
package stubs.host;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.bukkit.entity.Player;
import org.bukkit.map.*;

/** A map view that is also its own persistent canvas. */
final class HostMap implements MapView, MapCanvas {
    private final int id;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
    private final Color[][] pixels = new Color[128][128];

    HostMap(int id) {
        this.id = id;
        renderers.add(new MapRenderer() {
            public void render(MapView map, MapCanvas canvas, Player player) {
                // Fills the map with one fixed colour instead of drawing the world.
                for (int i = 0; i < 128 * 128; i++) canvas.setPixelColor(i % 128, i / 128, new Color(143, 119, 72));
            }
        });
    }

    public int getId() { return id; }
    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }
    public void addRenderer(MapRenderer renderer) { renderers.add(renderer); }
    public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }
    /**
     * Keeps exact colours, where Bukkit matches them to the map palette.
     */
    public void setPixelColor(int x, int y, Color color) { if (x >= 0 && y >= 0 && x < 128 && y < 128) pixels[x][y] = color; }

    void draw(Player player, File png) {
        for (MapRenderer r : renderers) r.render(this, this, player);
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 128 * 128; i++) {
            Color c = pixels[i % 128][i / 128];
            img.setRGB(i % 128, i / 128, c == null ? 0xFFFFFF : c.getRGB());
        }
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
