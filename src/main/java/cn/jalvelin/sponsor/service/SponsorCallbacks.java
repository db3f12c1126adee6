package cn.jalvelin.sponsor.service;

/**
 * 订单生命周期回调。
 */
public interface SponsorCallbacks {

    /** 本地已处理完该订单的下发任务。 */
    void onOrderCompleted(String orderNo);

    /** 本地待处理订单已过期，且未被下发或执行。 */
    void onOrderExpired(String orderNo);
}
