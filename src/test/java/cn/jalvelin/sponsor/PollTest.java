/*
 * Checks how the interval shown by /zz status changes: the site's suggested idle interval, 1 s
 * while an order is pending, backoff growth up to its cap when the site is down, and recovery once
 * it returns. A 403 suspends polling, while a 401 retries every 60 s until a reload supplies the
 * correct secret.
 */
package cn.jalvelin.sponsor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.site.Site;

/** 轮询节奏：网站建议间隔、待支付时的执行间隔、失败退避与恢复、403 与 401。 */
class PollTest {

    @TempDir
    Path dir;

    @Test
    void siteIntervalFirstThenActiveIntervalWhileOrdersPending() throws Exception {
        // The site suggests an idle interval of 7 s, which is the interval first shown.
        try (TestServer s = new TestServer(dir, List.of("poll_idle: 5", "poll_idle: 7"))) {
            s.await("握手成功");
            s.awaitTyping("/zz status", "间隔 7s");
            s.type("join player1", "player1 /zz t1");
            s.awaitOrder();
            s.awaitTyping("/zz status", "间隔 1s");
        }
    }

    @Test
    void failuresBackOffUpToTheCap() throws Exception {
        // The local idle interval is 1 s, the backoff cap is 3 s and the site suggests 0; once the
        // site stops, the interval goes to 2 and then stays at 3.
        try (TestServer s = new TestServer(dir, List.of("poll_idle: 5", "poll_idle: 0"),
                "idle: 30", "idle: 1", "backoff_max: 60", "backoff_max: 3")) {
            s.await("握手成功");
            int port = s.site.port();
            s.site.stop();
            s.awaitTyping("/zz status", "间隔 2s");
            s.awaitTyping("/zz status", "间隔 3s");
            s.await("轮询异常");
            s.awaitTyping("/zz status", "间隔 3s");
            // Restarting the site on the same port brings the interval back to 1 s.
            s.site = new Site(dir.resolve("site.yml"), port);
            s.awaitTyping("/zz status", "间隔 1s");
        }
    }

    @Test
    void forbiddenSuspendsPollingAndUnauthorizedRetriesAfterAMinute() throws Exception {
        try (TestServer s = new TestServer(dir.resolve("a"), List.of("disabled: false", "disabled: true"))) {
            s.await("网站端返回 403");
            s.await("轮询已暂停");
            s.type("/zz status");
            s.await("轮询：已停止");
        }
        // A wrong secret makes the handshake fail with 401; the plugin retries every 60 s until
        // the fixed config is reloaded.
        try (TestServer s = new TestServer(dir.resolve("b"), "secret: \"\"", "secret: \"wrong\"")) {
            s.await("握手鉴权失败（服务器 ID 或密钥错误）");
            s.awaitTyping("/zz status", "间隔 60s");
            Path config = s.data.resolve("config.yml");
            Files.writeString(config, Files.readString(config).replace("wrong", "key"));
            s.type("/zz reload");
            s.await("握手成功");
        }
    }
}
