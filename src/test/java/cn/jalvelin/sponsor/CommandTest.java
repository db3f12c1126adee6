/*
 * Drives the plugin through a test server with typed console and player lines, and checks the log
 * and chat output for the /zz command. It covers the full start and stop, a blank server id, tier
 * listing, admin-only subcommands and tab completion.
 */
package cn.jalvelin.sponsor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 启停、/zz 列表、帮助、重载、状态与补全。 */
class CommandTest {

    @TempDir
    Path dir;

    @Test
    void enableHandshakesAndPollsThenDisableStops() throws Exception {
        // Full lifecycle: the handshake succeeds, status shows a running poll, an order starts a
        // showcase, and stopping the host closes the showcase before unload.
        try (TestServer s = new TestServer(dir)) {
            s.await("握手成功，服务器：测试服，可用档位 2 个");
            // config.yml is written into the data directory on first start.
            assertTrue(Files.readString(s.data.resolve("config.yml")).contains("base_url"));
            s.type("/zz status");
            s.await("握手：成功");
            s.await("轮询：运行中");
            s.type("join player1", "player1 /zz t1");
            s.await("二维码将展示");
            s.host.stop();
            s.await("二维码展示已收起");
            s.await("助梦行已卸载");
        }
    }

    @Test
    void blankServerIdLeavesPluginDisabled() throws Exception {
        // A server_id of only a space must count as unconfigured; nothing connects, yet /zz,
        // status and reload still answer.
        try (TestServer s = new TestServer(dir, "server_id: \"\"", "server_id: \" \"")) {
            s.await("website.server_id 或 website.secret 未配置");
            s.type("/zz", "/zz status");
            s.await("暂无可用档位");
            s.await("握手：失败");
            s.await("轮询：已停止");
            s.type("/zz reload");
            s.await("配置已重载");
        }
    }

    @Test
    void tierListIsClickableForPlayersAndPlainForConsole() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.await("握手成功");
            s.type("join player1", "player1 /zz list", "/zz");
            s.await("小小心意 [6.00 元]");
            // Players get a click action that runs the tier by its id; the second tier's id is "6"
            // although it costs 30.00.
            assertTrue(s.await("大力支持 [30.00 元]").endsWith("[click: /zz 6]"));
            // Console lines are plain text built from messages.tier_list_item.
            s.await("CONSOLE: t1 - 6.00 元");
            s.await("CONSOLE: 6 - 30.00 元");
        }
    }

    @Test
    void adminCommandsAreForAdminsOnly() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.await("握手成功");
            s.type("join admin op", "join guest", "guest /zz help", "guest /zz reload", "guest /zz status");
            s.await("guest: /zz <档位ID|金额>");
            s.await("guest: [助梦行] 你没有权限执行此操作。");
            s.await("guest: [助梦行] 你没有权限执行此操作。");
            // Help for a non-admin must not list reload, and status must show the guest no
            // connection details.
            assertFalse(s.output().contains("guest: /zz reload"));
            assertFalse(s.output().contains("guest: 握手"));

            // The prefix is changed on disk before reload, so the following [赞助] messages show
            // that message text is re-read.
            Files.writeString(s.data.resolve("config.yml"),
                    Files.readString(s.data.resolve("config.yml")).replace("[助梦行]", "[赞助]"));
            s.type("admin /zz help", "admin /zz reload");
            s.await("admin: /zz reload - 重载配置");
            s.await("admin: /zz status - 查看连接状态");
            s.await("admin: [赞助] 配置已重载。");
            s.await("握手成功");
            s.type("admin /zz status");
            s.await("admin: 握手：成功");
            s.await("admin: 轮询：运行中 间隔 5s");
            s.await("admin: 待支付订单：0");
            s.await("admin: 已执行订单：0");
            s.type("admin /zz t1");
            s.await("admin: [赞助] 订单已创建");
        }
    }

    @Test
    void tabCompletesSubcommandsTiersThenAmounts() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.await("握手成功");
            s.type("join admin op", "join guest", "admin tab /zz", "guest tab /zz", "guest tab /zz t1 3");
            // Completion lists subcommands, then tier ids; only admin also sees reload and status.
            s.await("admin tab: list, help, reload, status, t1, 6");
            s.await("guest tab: list, help, t1, 6");
            // After a tier id, the partial argument 3 completes to 30.00.
            s.await("guest tab: 30.00");
        }
    }
}
