/*
 * Runs the site stub from SITE and a Host that loads the built plugin from target/classes, with
 * its config.yml rewritten to reach that site, and captures all console output in one buffer.
 * Tests send input with type and read replies through the await methods, which share cursor so
 * each search starts after the previous match.
 */
package cn.jalvelin.sponsor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import stubs.host.Host;
import stubs.site.Site;

/**
 * 测试用服务器：网站替身在空闲端口启动，宿主按 plugins/Sponsor/config.yml 载入 target/classes 中的插件。
 * 配置与网站数据都以「原文, 替换文」成对改写。
 */
final class TestServer implements AutoCloseable {

    /**
     * Site pairs rewrite this text before it is saved; srv and key here match what the default
     * pairs give the plugin config.
     */
    static final String SITE = """
            poll_active: 1
            poll_idle: 5
            order_ttl: 300
            servers:
              - {id: srv, secret: key, name: 测试服, disabled: false}
            tiers:
              - {id: t1, name: 小小心意, amount: 600, rewards: ["give {player} DIAMOND 2"]}
              - {id: "6", name: 大力支持, amount: 3000, rewards: ["give {player} EMERALD 1"]}
            """;

    final Path dir;
    final Path data;
    Site site;
    Host host;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Buffer offset where the next search starts; only awaitOrder moves it back.
     */
    private int cursor;

    TestServer(Path dir, List<String> site, String... config) throws Exception {
        this.dir = dir;
        this.data = dir.resolve("plugins/Sponsor");
        Files.createDirectories(data);
        Files.writeString(dir.resolve("site.yml"), edit(SITE, site.toArray(new String[0])));
        this.site = new Site(dir.resolve("site.yml"), 0);
        String base = Files.readString(Path.of("target/classes/config.yml"));
        // Points the plugin at the site's actual port, sets its id and secret to SITE's srv and
        // key, and zeroes jitter and cooldown.
        String[] defaults = {"http://localhost:8765", "http://localhost:" + this.site.port(),
                "server_id: \"\"", "server_id: \"srv\"", "secret: \"\"", "secret: \"key\"",
                "jitter: 0.1", "jitter: 0", "cooldown: 30", "cooldown: 0"};
        // Caller pairs run first, on the shipped text: a pair turning "cooldown: 30" into
        // "cooldown: 5" leaves nothing for the default pair to match, so 5 stays.
        Files.writeString(data.resolve("config.yml"), edit(edit(base, config), defaults));
        start();
    }

    TestServer(Path dir, String... config) throws Exception {
        this(dir, List.of(), config);
    }

    /**
     * Pairs apply in order, each replacing every occurrence in the text left by earlier pairs; an
     * odd count throws at the last index.
     */
    private static String edit(String text, String[] pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        return text;
    }

    void start() throws Exception {
        // Each start makes a new Host on the same buffer, so output and cursor carry over a
        // restart.
        host = new Host(new PrintStream(out, true, StandardCharsets.UTF_8));
        host.load(Path.of("target/classes"), dir.resolve("plugins"));
    }

    void type(String... lines) {
        for (String line : lines) {
            host.line(line);
        }
    }

    String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    /** 等待光标之后出现 text，返回所在行并把光标移到该行之后。 */
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String all = output();
            int at = all.indexOf(text, cursor);
            if (at >= 0) {
                int end = all.indexOf('\n', at);
                end = end < 0 ? all.length() : end;
                cursor = end;
                // Returns the whole line around the match; cursor lands on its closing newline, so
                // repeating an await needs a later occurrence of the text.
                return all.substring(all.lastIndexOf('\n', at) + 1, end);
            }
            Thread.sleep(50);
        }
        return fail("10 秒内未出现「" + text + "」，输出：\n" + output().substring(cursor));
    }

    /** 反复输入 line，直到其后出现 text。 */
    String awaitTyping(String line, String text) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            int before = cursor;
            type(line);
            Thread.sleep(200);
            int at = output().indexOf(text, before);
            if (at >= 0) {
                // The search began where output stood before this attempt; cursor goes to the
                // match so await returns its line and steps past it.
                cursor = at;
                return await(text);
            }
        }
        return fail("反复输入「" + line + "」未出现「" + text + "」，输出：\n" + output().substring(cursor));
    }

    /** 等待网站上本服的任务全部回执。 */
    void awaitAcked() throws InterruptedException {
        for (int i = 0; i < 100 && site.queued("srv") > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, site.queued("srv"), "网站上仍有未回执的任务");
    }

    /** 等待订单创建的日志，返回订单号；光标不动，因为玩家消息在日志之前。 */
    String awaitOrder() throws InterruptedException {
        int before = cursor;
        // The group takes the token that starts with S up to the comma; a line without that form
        // fails.
        Matcher m = Pattern.compile("创建订单 (S\\S+)，").matcher(await("创建订单 S"));
        cursor = before;
        return m.find() ? m.group(1) : fail("no order number");
    }

    /** 「玩家 map」（手中的地图）或「map 编号」写出的 PNG。 */
    BufferedImage map(String line) throws Exception {
        Path png = dir.resolve("map.png");
        // The PNG path is appended as the last word, and each call overwrites the same map.png.
        type(line + " " + png);
        await(line + " written");
        return ImageIO.read(png.toFile());
    }

    String file(String name) throws Exception {
        Path path = data.resolve(name);
        return Files.exists(path) ? Files.readString(path) : "";
    }

    @Override
    public void close() {
        host.stop();
        site.stop();
    }
}
