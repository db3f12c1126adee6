/*
 * Sponsorship tier from the site; amountYuan formats its fen amount through Text.yuan.
 */
package cn.jalvelin.sponsor.model;

import cn.jalvelin.sponsor.util.Text;

/**
 * 赞助档位，金额单位为分。
 */
public record Tier(String tierId, String name, int amount) {

    /** 金额（元）文本，如 600 分为 "6.00"。 */
    public String amountYuan() {
        return Text.yuan(amount);
    }
}
