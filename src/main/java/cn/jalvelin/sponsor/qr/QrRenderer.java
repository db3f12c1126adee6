/*
 * Encodes text with ZXing into a module matrix and paints it black on white into a fixed 128×128
 * RGB image. Each module gets the largest whole number of pixels that fits, counting the quiet
 * zone on both sides, and the result is centred. The error-correction level comes from a config
 * string, where AUTO chooses by content length. Empty content, encoder errors and modules smaller
 * than the configured minimum all surface as QrRenderException.
 */
package cn.jalvelin.sponsor.qr;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * 把二维码内容渲染为固定 CANVAS_SIZE 大小的像素图。<br>
 * <p>
 * 流程
 * 用 lib.zxing 生成模块矩阵；每个模块缩放为 128 / (宽 + 安静区模块数*2) 的整数像素，保证缩放清晰不糊
 * 矩阵居中放入 128x128（不裁切二维码）
 * <p>
 * 单模块像素低于最小值时报错
 */
public final class QrRenderer {

    /**
     * Side length in pixels; NoticePainter uses the same value so notices fill the same grid.
     */
    public static final int CANVAS_SIZE = 128; // 固定大小

    private QrRenderer() {
    }

    public static BufferedImage render(String content, String errorCorrection, int quietZoneModules,
            int minModulePixels) throws QrRenderException {
        if (content == null || content.isEmpty()) {
            throw new QrRenderException("二维码内容为空");
        }

        ErrorCorrectionLevel level = resolveLevel(errorCorrection, content);
        // A configured quiet zone below 4 is raised to 4; larger values are kept.
        int quiet = Math.max(4, quietZoneModules); // 安静区至少 4 个模块

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, level);

        ByteMatrix matrix;
        try {
            QRCode qr = Encoder.encode(content, level, hints);
            matrix = qr.getMatrix();
        } catch (Exception e) {
            // Wraps any encoder failure, including content too long for any QR version, so callers
            // handle only QrRenderException.
            throw new QrRenderException("二维码生成失败：" + e.getMessage(), e);
        }

        int modules = matrix.getWidth() + quiet * 2; // 模块数 + 两侧安静区
        // Integer division, for example a 25-module matrix plus 2×4 quiet modules gives 33, and
        // 128 / 33 = 3 pixels per module. Matrices wider than 120 modules (with a quiet zone of 4)
        // give 0.
        int scale = CANVAS_SIZE / modules;           // 每个模块多少像素

        // With scale 3 and a minimum of 4 this throws. A minimum of 0 or less would let a scale of
        // 0 through.
        if (scale < minModulePixels) { // 二维码内容过长，单模块像素不足
            throw new QrRenderException("二维码内容过长（模块数 " + modules + "，单模块仅 " + scale
                    + " 像素），请改用更短的链接");
        }

        int drawn = modules * scale; // 实际占用的像素宽度
        // Continuing the example, 33 × 3 = 99 pixels drawn, so the offset is (128 - 99) / 2 = 14
        // and the leftover odd pixel falls on the right and bottom.
        int offset = (CANVAS_SIZE - drawn) / 2; // 剩余空间两侧均分，使二维码居中

        BufferedImage image = new BufferedImage(CANVAS_SIZE, CANVAS_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, CANVAS_SIZE, CANVAS_SIZE); // 填充白底
            g.setColor(Color.BLACK);
            for (int y = 0; y < matrix.getHeight(); y++) { // 像素块
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y) == 1) {
                        // Shifting by the quiet zone leaves that margin as white background around
                        // the modules.
                        int px = offset + (x + quiet) * scale;
                        int py = offset + (y + quiet) * scale;
                        g.fillRect(px, py, scale, scale);
                    }
                }
            }
        } finally {
            // Releases the graphics context even if painting throws.
            g.dispose();
        }
        return image;
    }

    private static ErrorCorrectionLevel resolveLevel(String configured, String content) {
        // Null defaults to M. The value is trimmed and upper-cased, so " h " resolves to H.
        String value = configured == null ? "M" : configured.trim().toUpperCase(Locale.ROOT);
        if ("AUTO".equals(value)) {
            // 内容短时用 H 提高容错；内容长就退到 M 以尽量塞下
            return content.length() <= 40 ? ErrorCorrectionLevel.H : ErrorCorrectionLevel.M;
        }
        try {
            return ErrorCorrectionLevel.valueOf(value);
        } catch (IllegalArgumentException e) {
            // Names that are not L, M, Q or H fall back to M instead of failing.
            return ErrorCorrectionLevel.M;
        }
    }
}
