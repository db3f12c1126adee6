package cn.jalvelin.sponsor.model;

import java.util.List;

/**
 * 一次轮询的结果：网站端是否仍有待支付订单、建议的下次间隔（秒）与下发的任务。
 */
public record PollResult(boolean hasPendingOrders, int nextPollInterval, List<SponsorTask> tasks) {
}
