/*
 * Checked exception for QR encoding or sizing failures. OrderService puts its message straight
 * into the text sent to the player.
 */
package cn.jalvelin.sponsor.qr;

/**
 * 二维码渲染失败，通常是内容过长（像素二维码尺寸有限），调用方应提示用户。
 */
public class QrRenderException extends Exception {
    public QrRenderException(String message) {
        super(message);
    }

    public QrRenderException(String message, Throwable cause) {
        super(message, cause);
    }
}
