/*
 * Checks the paid path end to end. A reward runs once and logs its failed commands, the executed
 * record is written and acknowledged, and the map is redrawn with the completion or expiry notice.
 * A task delivered again after a restart is acknowledged without a second reward.
 */
package cn.jalvelin.sponsor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.jalvelin.sponsor.qr.MapPainter;
import cn.jalvelin.sponsor.qr.NoticePainter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 支付发奖、重复下发、过期换图。 */
class PaymentTest {

    @TempDir
    Path dir;

    @Test
    void paidOrderRunsItsRewardAndTheMapShowsPaid() throws Exception {
        // The site's rewards gain a second command, fly, which fails, so one failure is logged
        // while the give still runs.
        List<String> site = List.of("rewards: [\"give {player} DIAMOND 2\"]", "rewards: [\"give {player} DIAMOND 2\", \"fly {player}\"]");
        try (TestServer s = new TestServer(dir, site)) {
            s.await("握手成功");
            s.type("join player1", "/give player1 BREAD 1", "player1 /zz t1");
            String no = s.awaitOrder();
            // player1 changes the held slot before payment; afterwards the diamonds are in hand
            // and the bread remains elsewhere in the inventory.
            s.type("player1 slot 1");
            assertTrue(s.site.pay(no));
            s.await("Gave 2 DIAMOND to player1");
            s.await("奖励指令执行失败：fly player1");
            s.await("二维码展示已收起");
            assertTrue(s.file("executed_orders.json").contains(no));
            s.awaitAcked();
            // Map 0, after conversion by fromImage, must match the completed notice for this order
            // number pixel for pixel.
            assertArrayEquals(NoticePainter.completed(no), MapPainter.fromImage(s.map("map 0")));
            s.type("player1 inv");
            s.await("player1 hand: DIAMOND x2");
            assertEquals("player1 inventory: BREAD x1", s.await("player1 inventory:"));
        }
    }

    @Test
    void taskDeliveredAgainAfterRestartIsAckedWithoutReward() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.await("握手成功");
            s.type("join player1", "player1 /zz t1");
            String no = s.awaitOrder();
            // The host stops, the order is marked executed on disk with the current time, and then
            // it is paid, so the site delivers its task once the plugin starts again.
            s.host.stop();
            Files.writeString(s.data.resolve("executed_orders.json"),
                    "{\"" + no + "\": " + System.currentTimeMillis() + "}");
            assertTrue(s.site.pay(no));
            s.start();
            s.await("已加载本地订单记录：已执行 1 条，待支付 1 条");
            s.await("订单 " + no + " 已在本地标记为执行过，跳过发奖并直接回执");
            s.awaitAcked();
            // No "Gave" line means the reward command did not run again.
            assertFalse(s.output().contains("Gave"));
        }
    }

    @Test
    void unpaidOrderExpiresOnItsMap() throws Exception {
        // The order lifetime is cut to 2 seconds so that it expires unpaid.
        try (TestServer s = new TestServer(dir, List.of("order_ttl: 300", "order_ttl: 2"))) {
            s.await("握手成功");
            s.type("join player1", "player1 /zz t1");
            String no = s.awaitOrder();
            s.await("订单 " + no + " 已过期");
            assertArrayEquals(NoticePainter.expired(no), MapPainter.fromImage(s.map("map 0")));
            assertFalse(s.file("pending_orders.json").contains(no));
        }
    }

    @Test
    void orderPaidBeforeExpiryButDeliveredAfterIsNotExpired() throws Exception {
        // The TTL is 3 s but active polling runs every 4 s, so payment happens before expiry and
        // delivery after it, and the order must still be rewarded.
        try (TestServer s = new TestServer(dir, List.of("order_ttl: 300", "order_ttl: 3", "poll_active: 1", "poll_active: 4"))) {
            s.await("握手成功");
            s.type("join player1", "player1 /zz t1");
            String no = s.awaitOrder();
            assertTrue(s.site.pay(no));
            s.await("Gave 2 DIAMOND to player1");
            assertFalse(s.output().contains("已过期"));
        }
    }
}
