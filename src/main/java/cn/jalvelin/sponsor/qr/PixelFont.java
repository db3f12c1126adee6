/*
 * Renders short text as a 3-wide, 5-tall bitmap font into a boolean grid, scaled by an integer
 * factor. Each character is found by its position in CHARS, and the GLYPHS entry at the same index
 * gives its five rows. draw lays the characters out left to right, and fill paints each lit cell
 * as a scale-by-scale block clipped to the grid.
 */
package cn.jalvelin.sponsor.qr;

import java.util.Locale;

/**
 * 3x5 点阵字体，供 NoticePainter 在地图上写字。<br>
 * 每个字形 5 行，每行一个八进制位图数字（4 左、2 中、1 右）；字间留 1 像素。
 * 未收录的字符按空格处理。
 */
public final class PixelFont {

    /**
     * CHARS and GLYPHS must keep the same length and order, because an index into one is used for
     * the other.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_#.";
    private static final String[] GLYPHS = {
            "25755", "65656", "34443", "65556", "74647", "74644", "34553", "55755", "72227", "11152",
            "55655", "44447", "57755", "65555", "25552", "65644", "25563", "65655", "34216", "72222",
            "55557", "55552", "55775", "55255", "55222", "71247",
            "75557", "26227", "71747", "71717", "55711", "74717", "74757", "71222", "75757", "75717",
            "00700", "00007", "57575", "00002"};

    private static final int WIDTH = 3;
    private static final int HEIGHT = 5;

    private PixelFont() {
    }

    /** 文本在比例 1 下的像素宽度。 */
    public static int textWidth(String text) {
        // Each character takes 3 columns plus a 1-column gap, less the trailing gap: "AB" gives
        // 2*4-1 = 7.
        return text.isEmpty() ? 0 : text.length() * (WIDTH + 1) - 1;
    }

    /** 以 (x, y) 为左上角、按 scale 倍放大绘制到 pixels[y][x]，越界部分忽略。 */
    public static void draw(boolean[][] pixels, String text, int x, int y, int scale) {
        // Lower-case letters map onto the upper-case glyphs; the ROOT locale keeps locale-specific
        // case rules from changing letters.
        String upper = text.toUpperCase(Locale.ROOT);
        for (int i = 0; i < upper.length(); i++) {
            int index = CHARS.indexOf(upper.charAt(i));
            // An unknown character draws nothing but still takes its width, because left is
            // computed from i.
            if (index < 0) {
                continue;
            }
            String glyph = GLYPHS[index];
            int left = x + i * (WIDTH + 1) * scale;
            for (int row = 0; row < HEIGHT; row++) {
                // Each row digit is 0 to 7; 4 >> col tests 4, 2 and 1 in turn for the left, middle
                // and right columns.
                int bits = glyph.charAt(row) - '0';
                for (int col = 0; col < WIDTH; col++) {
                    if ((bits & (4 >> col)) != 0) {
                        fill(pixels, left + col * scale, y + row * scale, scale);
                    }
                }
            }
        }
    }

    private static void fill(boolean[][] pixels, int x, int y, int scale) {
        for (int dy = 0; dy < scale; dy++) {
            for (int dx = 0; dx < scale; dx++) {
                int py = y + dy;
                int px = x + dx;
                if (py >= 0 && py < pixels.length && px >= 0 && px < pixels[py].length) {
                    pixels[py][px] = true;
                }
            }
        }
    }
}
