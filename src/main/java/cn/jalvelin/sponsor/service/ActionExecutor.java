/*
 * Runs the reward commands of one paid task through the console sender, after filling placeholders
 * from the task and the current site url. execute keeps going past a failed or throwing command,
 * logs each outcome, and returns whether every command succeeded.
 */
package cn.jalvelin.sponsor.service;

import cn.jalvelin.sponsor.model.SponsorTask;
import cn.jalvelin.sponsor.util.Log;
import cn.jalvelin.sponsor.util.Text;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * 执行已支付订单的奖励：以控制台身份逐条执行网站下发的指令。<br>
 * 指令中的 {player} {uuid} {order_no} {amount_yuan} {site} 由本类填写；须在主线程调用。
 */
public final class ActionExecutor {

    private static final Log LOGGER = Log.of(ActionExecutor.class);

    /**
     * Volatile so that setSiteUrl after a reload reaches the next execute.
     */
    private volatile String siteUrl;

    public ActionExecutor(Plugin plugin, String siteUrl) {
        this.siteUrl = siteUrl;
    }

    /** 重载后换用新的网站地址。 */
    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    /** 全部指令执行成功时返回 true；失败的指令记录日志后继续执行其余指令。 */
    public boolean execute(SponsorTask task) {
        // Map.of rejects null values, so a task without a player name, uuid or order number throws
        // here before any command runs.
        Map<String, String> values = Map.of(
                "player", task.playerName(),
                "uuid", task.playerUuid(),
                "order_no", task.orderNo(),
                "amount_yuan", Text.yuan(task.amount()),
                "site", siteUrl);
        boolean allOk = true;
        for (String command : task.commands()) {
            String line = Text.replace(command, values);
            // A leading slash is dropped because dispatchCommand takes the bare command: "/give
            // {player} X" becomes "give player1 X".
            if (line.startsWith("/")) {
                line = line.substring(1);
            }
            boolean ok;
            try {
                // A false return from dispatchCommand, such as for an unknown command, and a
                // thrown exception both count as a failure.
                ok = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
            } catch (Exception e) {
                LOGGER.error("订单 {} 的奖励指令出错：{}", task.orderNo(), line, e);
                ok = false;
            }
            if (!ok) {
                LOGGER.warn("订单 {} 的奖励指令执行失败：{}", task.orderNo(), line);
                allOk = false;
            } else {
                LOGGER.info("订单 {} 已执行奖励指令：{}", task.orderNo(), line);
            }
        }
        return allOk;
    }
}
