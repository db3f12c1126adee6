/*
 * Keeps two in-memory maps that are loaded once from two JSON files in the data folder: order
 * numbers to their execution time in epoch millis, and order numbers to pending orders.
 * markExecuted, putPending and removePending each change a map and then rewrite that map's whole
 * file at once, through a temp file that is moved into place. prune drops executed entries that
 * are older than the retention window; load calls it once, and later calls reach disk only at the
 * next executed save. Pending orders carry an expiry in epoch seconds and are never removed by
 * expiry; the queries only split them into live and expired.
 */
package cn.jalvelin.sponsor.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import cn.jalvelin.sponsor.util.Log;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地订单持久化。已执行记录与待支付订单各写一个 JSON 文件；
 * 已执行记录超过保留时长后会被修剪掉。
 */
public final class OrderStore {

    private static final Log LOGGER = Log.of(OrderStore.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The TypeTokens keep the generic value types, so Gson builds Long and PendingOrder values
     * rather than untyped maps.
     */
    private static final Type EXECUTED_TYPE = new TypeToken<Map<String, Long>>() {}.getType();
    private static final Type PENDING_TYPE = new TypeToken<Map<String, PendingOrder>>() {}.getType();

    /** 本地待支付订单 */
    public record PendingOrder(String orderNo,
                               String playerUuid,
                               String playerName,
                               int amount,
                               long expireAt,
                               int mapId,
                               String tierId) {
    }

    /**
     * Concurrent maps let lookups such as isExecuted run without the save lock.
     */
    private final Map<String, Long> executed = new ConcurrentHashMap<>();
    private final Map<String, PendingOrder> pending = new ConcurrentHashMap<>();
    private final Path executedFile;
    private final Path pendingFile;
    private final long retainMillis;

    /**
     * All file reading happens here, so a constructed store is already loaded; a failure surfaces
     * as IllegalStateException from this constructor.
     */
    public OrderStore(Path dataFolder, long retainMillis) {
        this.executedFile = dataFolder.resolve("executed_orders.json");
        this.pendingFile = dataFolder.resolve("pending_orders.json");
        this.retainMillis = retainMillis;
        load();
    }

    // ---------- 加载 / 修剪 ----------

    private void load() {
        // A read or parse failure stops the plugin from starting, so it never runs with missing
        // records and the next save cannot overwrite the file.
        try {
            if (Files.exists(executedFile)) {
                String json = Files.readString(executedFile, StandardCharsets.UTF_8);
                Map<String, Long> loaded = GSON.fromJson(json, EXECUTED_TYPE);
                // Gson yields null for an empty file, which is treated as no records.
                if (loaded != null) {
                    loaded.forEach((orderNo, time) -> {
                        // Null keys or values are skipped because ConcurrentHashMap rejects nulls
                        // and would throw.
                        if (orderNo != null && time != null) {
                            executed.put(orderNo, time);
                        }
                    });
                }
            }
            if (Files.exists(pendingFile)) {
                String json = Files.readString(pendingFile, StandardCharsets.UTF_8);
                Map<String, PendingOrder> loaded = GSON.fromJson(json, PENDING_TYPE);
                if (loaded != null) {
                    loaded.forEach((orderNo, order) -> {
                        if (orderNo != null && order != null) {
                            pending.put(orderNo, order);
                        }
                    });
                }
            }
            // Pruning before the log line makes the logged count show only records that are still
            // kept.
            prune();
            LOGGER.info("已加载本地订单记录：已执行 {} 条，待支付 {} 条", executed.size(), pending.size());
        } catch (Exception e) {
            throw new IllegalStateException("加载本地订单记录失败，请检查数据目录中的订单文件", e);
        }
    }

    public void prune() {
        long threshold = System.currentTimeMillis() - retainMillis;
        // The comparison is strict: with retainMillis 86_400_000 and now 100_000_000, the
        // threshold is 13_600_000, so an entry stamped 13_600_000 stays and one stamped 13_599_999
        // goes.
        executed.entrySet().removeIf(entry -> entry.getValue() < threshold);
    }

    public int executedCount() {
        return executed.size();
    }

    // ---------- 已执行记录 ----------

    public boolean isExecuted(String orderNo) {
        return executed.containsKey(orderNo);
    }

    public void markExecuted(String orderNo) {
        // This timestamp starts the retention clock that prune later checks.
        executed.put(orderNo, System.currentTimeMillis());
        saveExecuted();
    }

    // ---------- 待支付订单 ----------

    public void putPending(PendingOrder order) {
        // Orders are keyed by orderNo, so putting the same number again replaces the earlier
        // order.
        pending.put(order.orderNo(), order);
        savePending();
    }

    public PendingOrder getPending(String orderNo) {
        return pending.get(orderNo);
    }

    public void removePending(String orderNo) {
        pending.remove(orderNo);
        savePending();
    }

    public int pendingCount() {
        // expireAt is compared in seconds: at 5_999 millis, now is 5, so an order with expireAt 5
        // is not counted here but is listed by expiredPending, and the two queries together cover
        // every pending order.
        long now = System.currentTimeMillis() / 1000L;
        return (int) pending.values().stream().filter(order -> order.expireAt() > now).count();
    }

    /** 所有已过期的待支付订单（不会从记录中删除） */
    public List<PendingOrder> expiredPending() {
        long now = System.currentTimeMillis() / 1000L;
        List<PendingOrder> result = new ArrayList<>();
        pending.values().stream().filter(order -> order.expireAt() <= now).forEach(result::add);
        return result;
    }

    /** 所有待支付记录的副本（含已过期的） */
    public Map<String, PendingOrder> pendingSnapshot() {
        // Changes to the returned map do not reach the store.
        return new HashMap<>(pending);
    }

    // ---------- 写盘 ----------

    private synchronized void saveExecuted() {
        writeAtomic(executedFile, GSON.toJson(executed, EXECUTED_TYPE));
    }

    private synchronized void savePending() {
        writeAtomic(pendingFile, GSON.toJson(pending, PENDING_TYPE));
    }

    /**
     * Writing to a sibling .tmp first means a crash mid-write leaves the previous target file
     * whole. The save methods hold the store's lock, so two threads never write the .tmp at once.
     */
    private void writeAtomic(Path target, String content) {
        try {
            // The data folder is created on the first save if it does not exist yet.
            Files.createDirectories(target.getParent());
            Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(tmp, content, StandardCharsets.UTF_8);
            // REPLACE_EXISTING is needed because the target normally exists already.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Write errors are only logged, so the caller carries on and the in-memory maps keep
            // the change.
            LOGGER.error("写入文件失败：{}", target, e);
        }
    }
}
