/*
 * Sends each site call as a POST with a Gson-encoded body to baseUrl plus a fixed path, carrying
 * the server id and secret as headers, and decodes a 2xx reply into the requested type. handshake,
 * createOrder, poll and ack all go through post. post reads the current config once per request,
 * so a concurrent setConfig cannot mix old and new credentials within one call. jitterSeconds is a
 * standalone helper for spreading poll delays.
 */
package cn.jalvelin.sponsor.net;

import cn.jalvelin.sponsor.config.PluginConfig;
import cn.jalvelin.sponsor.model.HandshakeResult;
import cn.jalvelin.sponsor.model.OrderResult;
import cn.jalvelin.sponsor.model.PollResult;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 与赞助网站通信：JSON over HTTP，每个请求带上 server_id 与 secret。<br>
 * 网站返回非 2xx 时抛出带状态码的 {@link ApiException}；网络故障抛出 IOException。
 */
public final class SiteClient {

    /**
     * Snake-case naming maps JSON keys such as poll_active or expire_at onto record components
     * such as pollActive and expireAt, and writes request keys the same way.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /**
     * Volatile so that a reload done on one thread is seen by requests running on others.
     */
    private volatile PluginConfig config;
    /**
     * One client is shared by all calls; it has a 5 s connect timeout, and post adds a 10 s
     * overall timeout per request.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public SiteClient(PluginConfig config) {
        this.config = config;
    }

    /** 重载后换用新的地址与凭据。 */
    public void setConfig(PluginConfig config) {
        this.config = config;
    }

    public HandshakeResult handshake() throws ApiException, IOException, InterruptedException {
        return post("/api/handshake", Map.of("plugin_version", config.version()), HandshakeResult.class);
    }

    public OrderResult createOrder(String playerName, String playerUuid, String tierId)
            throws ApiException, IOException, InterruptedException {
        return post("/api/orders", Map.of("player_name", playerName, "player_uuid", playerUuid,
                "tier_id", tierId), OrderResult.class);
    }

    public PollResult poll() throws ApiException, IOException, InterruptedException {
        // Sends an empty JSON object, so the server is identified only by the headers.
        return post("/api/poll", Map.of(), PollResult.class);
    }

    /** 回执已处理的任务，返回网站确认的数量。 */
    public int ack(List<String> taskIds) throws ApiException, IOException, InterruptedException {
        // The body is {"task_ids": [...]}; the confirmed count is returned as the site reports it,
        // without being compared to taskIds.size().
        return post("/api/ack", Map.of("task_ids", taskIds), JsonObject.class).get("confirmed").getAsInt();
    }

    /** 在 base 上加减至多 base*ratio 的随机秒数，结果至少 1 秒。 */
    public static int jitterSeconds(int base, double ratio) {
        // Example: base 30 and ratio 0.1 give spread 3, so the result is uniform in 27..33; a
        // negative ratio counts as 0.
        int spread = (int) Math.round(base * Math.max(0, ratio));
        // nextInt excludes its upper bound, hence spread + 1 so that +spread can be drawn; when
        // spread is 0, no random number is drawn at all.
        int jitter = spread > 0 ? ThreadLocalRandom.current().nextInt(-spread, spread + 1) : 0;
        // Clamped to 1, so base 0 or a large negative jitter never yields a zero or negative
        // delay.
        return Math.max(1, base + jitter);
    }

    private <T> T post(String path, Object body, Class<T> type)
            throws ApiException, IOException, InterruptedException {
        // Copied to a local so that the URL and every header come from the same config snapshot.
        PluginConfig config = this.config;
        HttpRequest request = HttpRequest.newBuilder(URI.create(config.baseUrl().replaceAll("/+$", "") + path))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json; charset=utf-8")
                .header("User-Agent", "Sponsor/" + config.version())
                .header("X-Server-Id", config.serverId())
                .header("X-Server-Secret", config.secret())
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Integer division groups statuses by hundreds: 200-299 give 2 and pass, while 404 gives 4
        // and 503 gives 5, so both are errors.
        if (response.statusCode() / 100 != 2) {
            String message = "HTTP " + response.statusCode();
            try {
                // Tries to read a message field from a JSON error body; an empty body parses to
                // null and keeps the "HTTP nnn" text.
                JsonObject error = GSON.fromJson(response.body(), JsonObject.class);
                if (error != null && error.has("message")) {
                    message = error.get("message").getAsString();
                }
            } catch (RuntimeException ignored) {
                // 非 JSON 的错误页，沿用状态码
            }
            throw new ApiException(response.statusCode(), message);
        }
        // A 2xx reply with an empty body decodes to null here.
        return GSON.fromJson(response.body(), type);
    }
}
