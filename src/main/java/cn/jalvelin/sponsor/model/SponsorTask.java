package cn.jalvelin.sponsor.model;

import java.util.List;

/**
 * 已支付订单下发的发奖任务：以控制台身份执行的指令，{player} 等占位符由插件填写。
 */
public record SponsorTask(String taskId, String orderNo, String playerName, String playerUuid,
                          int amount, List<String> commands) {
}
