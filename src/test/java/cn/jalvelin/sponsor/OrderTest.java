/*
 * Covers placing an order with /zz: the QR map put into the player's hand and decoded back to the
 * payment link, the showcase ending on timeout, on quit or on drop, and each refusal path with its
 * message. decode reads a rendered map image with ZXing, so the assertion checks the real QR
 * content and not only the item.
 */
package cn.jalvelin.sponsor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.site.Site;

/** 下单、二维码地图、展示、丢弃取消，以及下单的各条拒绝规则。 */
class OrderTest {

    @TempDir
    Path dir;

    @Test
    void orderPutsQrMapInHandUntilShowcaseEnds() throws Exception {
        // The showcase is cut to 2 seconds so that the test sees the map taken back.
        try (TestServer s = new TestServer(dir, "showcase_seconds: 60", "showcase_seconds: 2")) {
            s.await("握手成功");
            // Bread is given first so the test can check that the held item is restored once the
            // showcase ends.
            s.type("join player1", "/give player1 BREAD 1", "player1 /zz t1");
            String no = s.awaitOrder();
            s.await("player1: [助梦行] 订单已创建，请用手机扫描");
            s.await("player1: [助梦行] 二维码将展示 2 秒");
            s.type("player1 inv");
            s.await("player1 hand: FILLED_MAP x1 \"赞助订单 " + no + "\"");
            // The decoded QR must equal the stub site's /pay/ link for the order, which proves the
            // QR survived rendering to the map.
            assertEquals("http://localhost:" + s.site.port() + "/pay/" + no, decode(s.map("player1 map")));
            // The unpaid order is persisted to disk while the showcase runs.
            assertTrue(s.file("pending_orders.json").contains(no));
            s.await("订单 " + no + " 二维码展示已收起");
            s.awaitTyping("player1 inv", "player1 hand: BREAD x1");
        }
    }

    @Test
    void showcaseEndsWhenThePlayerQuits() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.await("握手成功");
            s.type("join player1", "/give player1 BREAD 1", "player1 /zz t1");
            s.awaitOrder();
            s.await("二维码将展示");
            // Quitting ends the showcase, and on rejoin the original hand item is back.
            s.type("quit player1");
            s.await("二维码展示已收起");
            s.type("join player1");
            s.awaitTyping("player1 inv", "player1 hand: BREAD x1");
        }
    }

    @Test
    void droppingTheShownMapCancelsTheOrder() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.await("握手成功");
            s.type("join player1", "/give player1 BREAD 1", "player1 /zz t1");
            String no = s.awaitOrder();
            s.await("二维码将展示");
            // Dropping the shown map cancels the order and removes it from the pending file.
            s.type("player1 drop");
            s.await("player1: [助梦行] 订单已取消。");
            s.awaitTyping("player1 inv", "player1 hand: BREAD x1");
            assertFalse(s.file("pending_orders.json").contains(no));
        }
    }

    @Test
    void ordersAreRefusedWithTheirMessages() throws Exception {
        // The permission becomes sponsor.vip so that guest lacks it, the cooldown rises to 60, and
        // the server's pending limit drops to 1 so that a second player hits it.
        try (TestServer s = new TestServer(dir, "command: sponsor.use", "command: sponsor.vip",
                "cooldown: 30", "cooldown: 60", "max_pending_per_server: 10", "max_pending_per_server: 1")) {
            s.await("握手成功");
            // The bare /zz t1 comes from the console, which cannot order.
            s.type("join admin op", "join admin2 op", "join guest", "/zz t1", "guest /zz t1", "admin /zz nope");
            s.await("CONSOLE: [助梦行] 该指令只能由玩家执行。");
            s.await("guest: [助梦行] 你没有权限执行此操作。");
            s.await("admin: [助梦行] 无效的赞助档位或金额：nope");
            // The invalid argument is followed by the tier list.
            s.await("小小心意 [6.00 元]");
            s.type("admin /zz t1");
            s.await("admin: [助梦行] 订单已创建");
            // admin repeats within the cooldown, and admin2 hits the one-order limit because
            // admin's order is still pending.
            s.type("admin /zz t1", "admin2 /zz t1");
            s.await("admin: [助梦行] 下单过于频繁，请 ");
            s.await("admin2: [助梦行] 本服待支付订单已达上限（1），请稍后再试。");
        }
    }

    @Test
    void tierIdComesBeforeAmountAndAmountIsTruncatedToFen() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.await("握手成功");
            s.type("join player1", "player1 /zz 6");
            // "6" matches the tier whose id is 6, at 3000 fen, before it is read as an amount of 6
            // yuan.
            assertTrue(s.await("创建订单 S").endsWith("金额 3000 分"));
            s.type("player1 /zz 6.009");
            // 6.009 yuan is truncated to 600 fen, not rounded, and matches t1.
            assertTrue(s.await("创建订单 S").endsWith("金额 600 分"));
            s.type("player1 /zz 6.1");
            // 6.1 becomes 610 fen, which matches neither tier, so it is refused.
            s.await("无效的赞助档位或金额：6.1");
        }
    }

    @Test
    void tooLongQrContentAndSiteErrorsFailTheOrder() throws Exception {
        // At 9 pixels per module the map holds too few modules for the payment link, so the order
        // fails before it is shown.
        try (TestServer s = new TestServer(dir, "min_module_pixels: 2", "min_module_pixels: 9")) {
            s.await("握手成功");
            s.type("join player1", "player1 /zz t1");
            s.await("player1: [助梦行] 创建订单失败：二维码内容过长");
            int port = s.site.port();
            s.site.stop();
            Path file = dir.resolve("site.yml");
            // The tier with id 6 is removed from the site and the site restarts on the same port;
            // the plugin still accepts /zz 6, and the failure reason is the site's own message.
            Files.writeString(file, Files.readString(file).replaceAll(".*id: \"6\".*\n", ""));
            s.site = new Site(file, port);
            s.type("player1 /zz 6");
            s.await("player1: [助梦行] 创建订单失败：档位不存在");
        }
    }

    /**
     * Passes the image's ARGB ints to ZXing; HybridBinarizer thresholds the image before
     * QRCodeReader decodes it.
     */
    private static String decode(BufferedImage image) throws Exception {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, rgb))))
                .getText();
    }
}
