/*
 * Checks that stored order records are read back at startup. Executed entries older than 24 hours
 * are dropped, and an unreadable pending file keeps the plugin from enabling.
 */
package cn.jalvelin.sponsor;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 订单存储：启动时读回数据目录中的记录，超过 24 小时的已执行记录被修剪，读不出时插件不启用。 */
class StoreTest {

    @TempDir
    Path dir;

    @Test
    void executedOrdersOlderThanADayArePrunedOnLoad() throws Exception {
        long now = System.currentTimeMillis();
        Files.createDirectories(dir.resolve("plugins/Sponsor"));
        Files.writeString(dir.resolve("plugins/Sponsor/executed_orders.json"),
                "{\"NEW\": " + (now - 3600_000L) + ", \"OLD\": " + (now - 25 * 3600_000L) + "}");
        try (TestServer s = new TestServer(dir)) {
            s.await("已加载本地订单记录：已执行 1 条，待支付 0 条");
            s.type("/zz status");
            s.await("已执行订单：1");
        }
    }

    @Test
    void unreadableOrderFileKeepsThePluginFromStarting() throws Exception {
        Files.createDirectories(dir.resolve("plugins/Sponsor"));
        // Truncated JSON makes the pending file unreadable.
        Files.writeString(dir.resolve("plugins/Sponsor/pending_orders.json"), "{\"S1\": {");
        try (TestServer s = new TestServer(dir)) {
            s.await("加载本地订单记录失败");
            s.await("助梦行已卸载");
            assertFalse(s.output().contains("助梦行已启用"));
        }
    }
}
