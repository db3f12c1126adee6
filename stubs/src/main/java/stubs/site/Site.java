// Stand-in for the sponsor website, for the tests and for trying the plug-in by hand; not the real site.
package stubs.site;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.yaml.snakeyaml.Yaml;

/**
 * A small sponsor website on localhost, read from a YAML file: servers (id, secret, name, disabled),
 * tiers (id, name, amount in fen, rewards), poll_active, poll_idle, order_ttl (seconds) and port.
 * Orders stay unpaid until POST /pay/&lt;order no&gt; (or {@link #pay}) marks them paid, which queues
 * a task with the tier's rewards for the server that made the order, until that server acks it.
 */
public final class Site {

    private record Order(String no, String server, String tierId, String playerName, String playerUuid,
                         int amount, long expireAt) {
    }

    private static final Gson GSON = new Gson();
    private final Map<String, Object> conf;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final Map<String, List<Map<String, Object>>> queues = new LinkedHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();
    private final HttpServer http;

    /** A negative port takes the file's port (default 8765); 0 takes a free one. */
    public Site(Path file, int port) throws IOException {
        conf = new Yaml().load(Files.readString(file));
        int bind = port >= 0 ? port : ((Number) conf.getOrDefault("port", 8765)).intValue();
        http = HttpServer.create(new InetSocketAddress("localhost", bind), 0);
        http.createContext("/api/", this::api);
        http.createContext("/pay/", this::payPage);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Marks an unpaid, unexpired order paid and queues its task; false otherwise. */
    public synchronized boolean pay(String orderNo) {
        Order order = orders.get(orderNo);
        if (order == null || order.expireAt <= now() || !paid.add(orderNo)) {
            return false;
        }
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("task_id", "T" + seq.incrementAndGet());
        task.put("order_no", order.no);
        task.put("player_name", order.playerName);
        task.put("player_uuid", order.playerUuid);
        task.put("amount", order.amount);
        task.put("commands", find("tiers", order.tierId).get("rewards"));
        queues.computeIfAbsent(order.server, k -> new ArrayList<>()).add(task);
        return true;
    }

    /** Tasks queued for a server and not yet acked. */
    public synchronized int queued(String serverId) {
        return queues.getOrDefault(serverId, List.of()).size();
    }

    private synchronized void api(HttpExchange ex) throws IOException {
        Map<String, Object> server = find("servers", ex.getRequestHeaders().getFirst("X-Server-Id"));
        if (server == null || !String.valueOf(server.get("secret")).equals(ex.getRequestHeaders().getFirst("X-Server-Secret"))) {
            send(ex, 401, Map.of("message", "服务器 ID 或密钥错误"));
            return;
        }
        if (Boolean.TRUE.equals(server.get("disabled"))) {
            send(ex, 403, Map.of("message", "服务器已停用"));
            return;
        }
        String id = String.valueOf(server.get("id"));
        JsonObject body;
        try (InputStream in = ex.getRequestBody()) {
            body = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        }
        List<Map<String, Object>> queue = queues.computeIfAbsent(id, k -> new ArrayList<>());
        switch (ex.getRequestURI().getPath()) {
            case "/api/handshake" -> {
                List<Map<String, Object>> tiers = new ArrayList<>();
                for (Map<String, Object> t : list("tiers")) {
                    tiers.add(Map.of("tier_id", t.get("id"), "name", t.get("name"), "amount", t.get("amount")));
                }
                send(ex, 200, Map.of("name", server.get("name"), "tiers", tiers,
                        "poll_active", conf.get("poll_active"), "poll_idle", conf.get("poll_idle")));
            }
            case "/api/orders" -> {
                Map<String, Object> tier = find("tiers", body.get("tier_id").getAsString());
                if (tier == null) {
                    send(ex, 400, Map.of("message", "档位不存在"));
                    return;
                }
                String no = "S" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmss"))
                        + String.format("%03d", seq.incrementAndGet() % 1000);
                long expireAt = now() + ((Number) conf.get("order_ttl")).longValue();
                int amount = ((Number) tier.get("amount")).intValue();
                orders.put(no, new Order(no, id, String.valueOf(tier.get("id")), body.get("player_name").getAsString(),
                        body.get("player_uuid").getAsString(), amount, expireAt));
                send(ex, 200, Map.of("order_no", no, "qr_content", "http://localhost:" + port() + "/pay/" + no,
                        "amount", amount, "expire_at", expireAt));
            }
            case "/api/poll" -> {
                boolean pending = orders.values().stream()
                        .anyMatch(o -> o.server.equals(id) && !paid.contains(o.no) && o.expireAt > now());
                send(ex, 200, Map.of("has_pending_orders", pending, "tasks", queue,
                        "next_poll_interval", conf.get(pending || !queue.isEmpty() ? "poll_active" : "poll_idle")));
            }
            case "/api/ack" -> {
                List<String> ids = new ArrayList<>();
                body.getAsJsonArray("task_ids").forEach(e -> ids.add(e.getAsString()));
                int before = queue.size();
                queue.removeIf(t -> ids.contains(t.get("task_id")));
                send(ex, 200, Map.of("confirmed", before - queue.size()));
            }
            default -> send(ex, 404, Map.of("message", "未知接口"));
        }
    }

    private void payPage(HttpExchange ex) throws IOException {
        String no = ex.getRequestURI().getPath().substring("/pay/".length());
        if ("POST".equals(ex.getRequestMethod())) {
            boolean ok = pay(no);
            send(ex, ok ? 200 : 409, Map.of("message", ok ? "支付成功" : "订单不存在、已支付或已过期"));
            return;
        }
        String state;
        synchronized (this) {
            Order order = orders.get(no);
            state = order == null ? "订单不存在" : paid.contains(no) ? "已支付"
                    : order.expireAt <= now() ? "已过期" : "待支付（POST 本地址即视为支付）";
        }
        send(ex, 200, Map.of("message", state));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) conf.getOrDefault(key, List.of());
    }

    private Map<String, Object> find(String key, String id) {
        return list(key).stream().filter(m -> String.valueOf(m.get("id")).equals(id)).findFirst().orElse(null);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** java -cp stubs-1.0-all.jar stubs.site.Site site.yml */
    public static void main(String[] args) throws IOException {
        Site site = new Site(Path.of(args.length > 0 ? args[0] : "site.yml"), -1);
        System.out.println("赞助网站替身已启动：http://localhost:" + site.port()
                + "，支付订单：curl -X POST http://localhost:" + site.port() + "/pay/<订单号>");
    }
}
