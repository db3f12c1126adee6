/*
 * Draws a boolean pixel grid onto a Bukkit map canvas as black on white, and converts images into
 * such grids. update swaps in a new grid and marks it dirty. render, called by the server,
 * repaints the whole canvas only while the grid is dirty and then clears the flag. createCleanMap
 * supplies a map with its existing renderers removed, so nothing else draws over the grid.
 */
package cn.jalvelin.sponsor.qr;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * 把像素图（pixels[y][x]，true 为黑）画到地图上，白底黑点。<br>
 * 换图时调用 {@link #update(boolean[][])}，下一次渲染即生效。
 */
public final class MapPainter extends MapRenderer {

    /**
     * Volatile, so a grid set by update on any thread is seen by render.
     */
    private volatile boolean[][] pixels;
    private volatile boolean dirty = true;

    public MapPainter(boolean[][] pixels) {
        // false makes this a non-contextual renderer: one canvas and one grid serve every player.
        super(false);
        this.pixels = pixels;
    }

    public void update(boolean[][] pixels) {
        this.pixels = pixels;
        this.dirty = true;
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        if (!dirty) {
            return;
        }
        // The flag is cleared before painting, so an update that arrives during the paint sets it
        // again and forces one more repaint.
        dirty = false;
        boolean[][] p = pixels;
        for (int y = 0; y < QrRenderer.CANVAS_SIZE; y++) {
            for (int x = 0; x < QrRenderer.CANVAS_SIZE; x++) {
                // A grid smaller than the canvas, or one with short rows, leaves the rest white;
                // cells beyond CANVAS_SIZE are never read.
                boolean dark = y < p.length && x < p[y].length && p[y][x];
                canvas.setPixelColor(x, y, dark ? Color.BLACK : Color.WHITE);
            }
        }
    }

    /** 图片中的深色像素（亮度低于一半）记为 true。 */
    public static boolean[][] fromImage(BufferedImage image) {
        boolean[][] p = new boolean[image.getHeight()][image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                // Integer luma is 0.299R + 0.587G + 0.114B; pure red, 255, gives 76 and so counts
                // as dark.
                int luma = (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
                p[y][x] = luma < 128;
            }
        }
        return p;
    }

    /** 新建地图并移除服务器自带的地形渲染器，只留给二维码使用。 */
    public static MapView createCleanMap() {
        MapView view = Bukkit.createMap(Bukkit.getWorlds().get(0));
        // Copied first so that removing renderers does not disturb iteration over the live
        // renderer list.
        for (MapRenderer renderer : List.copyOf(view.getRenderers())) {
            view.removeRenderer(renderer);
        }
        return view;
    }
}
