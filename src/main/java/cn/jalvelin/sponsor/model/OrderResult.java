package cn.jalvelin.sponsor.model;

/**
 * 网站创建的订单：金额单位为分，过期时间为 epoch 秒。
 */
public record OrderResult(String orderNo, String qrContent, int amount, long expireAt) {
}
