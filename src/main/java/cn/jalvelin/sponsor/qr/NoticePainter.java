/*
 * Builds the 128×128 boolean grids that replace a QR code once an order ends. Both methods draw
 * the same double frame, a title at scale 2 and the order number at scale 1, and return the grid.
 * The grid size is taken from QrRenderer.CANVAS_SIZE, so a notice covers exactly the area the QR
 * image used.
 */
package cn.jalvelin.sponsor.qr;

/**
 * 生成「已完成」「已过期」提示图。<br>
 * <p>
 * 这两类图用于替换实体地图上的二维码，提示订单状态。
 */
public final class NoticePainter {

    private NoticePainter() {
    }

    /**
     * 「订单已过期」提示图，双层边框 + 大标题 + 订单号。
     */
    public static boolean[][] expired(String orderNo) {
        int n = QrRenderer.CANVAS_SIZE;
        boolean[][] p = new boolean[n][n];

        // 外边框
        for (int i = 0; i < n; i++) {
            p[0][i] = true;
            p[n - 1][i] = true;
            p[i][0] = true;
            p[i][n - 1] = true;
        }
        // 内边框
        for (int i = 3; i < n - 3; i++) {
            p[3][i] = true;
            p[n - 4][i] = true;
            p[i][3] = true;
            p[i][n - 4] = true;
        }

        int scale = 2;
        // The font width is multiplied by the same scale used to draw, so (n - w) / 2 centres the
        // scaled text.
        int w = PixelFont.textWidth("ORDER EXPIRED") * scale;
        PixelFont.draw(p, "ORDER EXPIRED", (n - w) / 2, 40, scale);

        // 订单号放不下时不绘制
        int orderW = PixelFont.textWidth(orderNo);
        // The order number is drawn only if it is narrower than n - 16 = 112 pixels. A width of
        // exactly 112 or more leaves it out entirely rather than clipping it.
        if (orderW < n - 16) {
            PixelFont.draw(p, orderNo, (n - orderW) / 2, 78, 1);
        }
        return p;
    }
    /**
     * 「赞助已完成」提示图，同过期样式但标题为 PAID。
     */
    public static boolean[][] completed(String orderNo) {
        int n = QrRenderer.CANVAS_SIZE;
        boolean[][] p = new boolean[n][n];

        for (int i = 0; i < n; i++) {
            p[0][i] = true;
            p[n - 1][i] = true;
            p[i][0] = true;
            p[i][n - 1] = true;
        }
        for (int i = 3; i < n - 3; i++) {
            p[3][i] = true;
            p[n - 4][i] = true;
            p[i][3] = true;
            p[i][n - 4] = true;
        }

        int scale = 2;
        int w = PixelFont.textWidth("PAID") * scale;
        // PAID sits at y 46, not 40. The order-number line stays at y 78 in both notices.
        PixelFont.draw(p, "PAID", (n - w) / 2, 46, scale);

        int orderW = PixelFont.textWidth(orderNo);
        if (orderW < n - 16) {
            PixelFont.draw(p, orderNo, (n - orderW) / 2, 78, 1);
        }
        return p;
    }
}
