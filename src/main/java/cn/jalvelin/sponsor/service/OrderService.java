/*
 * Carries a sponsorship order from a player's request to its final map image. createOrder checks
 * cooldown and the server-wide pending limit, then sends the backend request on an async task. It
 * hands the result back through the scheduler to deliverOrder, which renders the QR, builds the
 * map item, stores the pending order and triggers a poll. painterMap links each order number to
 * its map renderer so the poll callbacks can swap in a notice. Cancelling and both callbacks drop
 * the order from painterMap and the store.
 */
package cn.jalvelin.sponsor.service;

import cn.jalvelin.sponsor.config.PluginConfig;
import cn.jalvelin.sponsor.model.OrderResult;
import cn.jalvelin.sponsor.model.Tier;
import cn.jalvelin.sponsor.net.ApiException;
import cn.jalvelin.sponsor.net.SiteClient;
import cn.jalvelin.sponsor.qr.MapPainter;
import cn.jalvelin.sponsor.qr.NoticePainter;
import cn.jalvelin.sponsor.qr.QrRenderException;
import cn.jalvelin.sponsor.qr.QrRenderer;
import cn.jalvelin.sponsor.store.OrderStore;
import cn.jalvelin.sponsor.util.Log;
import cn.jalvelin.sponsor.util.Text;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;

/**
 * 订单创建、取消、二维码放置与生命周期的核心服务。<br>
 * <p>
 * 创建订单：<br>
 * 先做冷却与待支付上限检查<br>
 * 异步请求后端创建订单<br>
 * 回到主线程后生成二维码 -&gt; 生成实体地图 + 写进物品 -&gt; 给玩家<br>
 * 同时登记到 OrderStore、立刻触发一次轮询
 * <p>
 * 取消订单：从 OrderStore 移除
 * <p>
 * 回调（轮询发现状态变化时调用）：<br>
 * onOrderCompleted -&gt; 把地图上的像素二维码换成「已完成」提示并移除条目<br>
 * onOrderExpired -&gt; 把地图换成「已过期」提示并移除条目<br>
 * <b>任何一次都不删除地图实体</b>。
 */
public final class OrderService implements SponsorCallbacks {

    private static final Log LOGGER = Log.of(OrderService.class);

    private final Plugin plugin;
    private final SiteClient client;
    private final OrderStore store;
    private final PollService pollService;
    private final TempShowService tempShow;
    /**
     * Volatile so a config swapped by setConfig is seen by the async request task and by scheduled
     * callbacks.
     */
    private volatile PluginConfig config;

    // 玩家创建订单的时间戳，计算冷却用，不持久化
    private final Map<UUID, Long> cooldownMap = new ConcurrentHashMap<>();
    // 订单号 -> 该订单地图的渲染器，用于状态变化时换图
    private final Map<String, MapPainter> painterMap = new ConcurrentHashMap<>();

    public OrderService(Plugin plugin, SiteClient client, OrderStore store, PollService pollService,
                        TempShowService tempShow, PluginConfig config) {
        this.plugin = plugin;
        this.client = client;
        this.store = store;
        this.pollService = pollService;
        this.tempShow = tempShow;
        this.config = config;
    }

    /** 重载后换用新的配置。 */
    public void setConfig(PluginConfig config) {
        this.config = config;
    }

    public long cooldownRemaining(UUID uuid) {
        Long last = cooldownMap.get(uuid);
        if (last == null) {
            return 0L;
        }
        // Elapsed time is truncated to whole seconds. With a 30-second cooldown and 12.7 s
        // elapsed, this gives 30 - 12 = 18, and it never goes below 0.
        long elapsed = (System.currentTimeMillis() - last) / 1000L;
        return Math.max(0L, config.orderCooldown() - elapsed);
    }

    public int pendingCount() {
        return store.pendingCount();
    }

    /**
     * 玩家选定档位后创建订单。
     */
    public void createOrder(Player player, Tier tier) {
        long remain = cooldownRemaining(player.getUniqueId());
        if (remain > 0) {
            player.sendMessage(Text.color(config.prefix()
                    + Text.replace(config.cooldown(), Map.of("seconds", String.valueOf(remain)))));
            return;
        }
        // This limit counts every pending order in the store, not just this player's.
        if (store.pendingCount() >= config.maxPendingPerServer()) {
            player.sendMessage(Text.color(config.prefix() + "&c本服待支付订单已达上限（"
                    + config.maxPendingPerServer() + "），请稍后再试。"));
            return;
        }

        // Stamped before the request is sent, so a failed request still starts the cooldown.
        cooldownMap.put(player.getUniqueId(), System.currentTimeMillis());

        // Read here so the async request needs only plain strings. The Player itself is used again
        // only inside runTask callbacks.
        final String playerName = player.getName();
        final String playerUuid = player.getUniqueId().toString();
        final String tierId = tier.tierId();

        // 请求后端在异步线程执行
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            final OrderResult order;
            try {
                order = client.createOrder(playerName, playerUuid, tierId);
            } catch (ApiException e) {
                LOGGER.warn("创建订单失败：{}", e.getMessage());
                // An ApiException without a message is reported by its code instead.
                final String reason = e.getMessage() == null ? String.valueOf(e.getCode()) : e.getMessage();
                Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(Text.color(
                        config.prefix() + Text.replace(config.orderFailed(), Map.of("reason", reason)))));
                return;
            } catch (Exception e) {
                LOGGER.warn("创建订单异常", e);
                Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(Text.color(
                        config.prefix() + Text.replace(config.orderFailed(), Map.of("reason", "网络异常")))));
                return;
            }
            // 创建订单请求执行完毕，回主线程生成二维码
            Bukkit.getScheduler().runTask(plugin, () -> deliverOrder(player, order, tier));
        });
    }

    // 主线程：为玩家生成二维码并给予
    private void deliverOrder(Player player, OrderResult order, Tier tier) {
        // If the player left during the request, the backend order exists but nothing is mapped,
        // stored or polled locally.
        if (!player.isOnline()) {
            LOGGER.info("玩家 {} 在下单后离线，订单 {} 的二维码无法发放", player.getName(), order.orderNo());
            return;
        }

        // 获取到订单后生成二维码
        final boolean[][] pixels;
        try {
            BufferedImage image = QrRenderer.render(order.qrContent(), config.qrErrorCorrection(),
                    config.qrQuietZoneModules(), config.qrMinModulePixels());
            // On a render failure the player sees the encoder or size message, and no map or
            // pending entry is created.
            pixels = MapPainter.fromImage(image);
        } catch (QrRenderException e) {
            LOGGER.error("订单 {} 的二维码生成失败：{}", order.orderNo(), e.getMessage());
            player.sendMessage(Text.color(
                    config.prefix() + Text.replace(config.orderFailed(), Map.of("reason", e.getMessage()))));
            return;
        }

        // 生成二维码的实体地图，写进物品里
        MapView view = MapPainter.createCleanMap();
        MapPainter painter = new MapPainter(pixels);
        view.addRenderer(painter);
        // Registered before the order is stored and polled, so a completion found by that poll can
        // still reach this painter.
        painterMap.put(order.orderNo(), painter);

        ItemStack mapItem = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) mapItem.getItemMeta();
        meta.setMapView(view);
        meta.setDisplayName(Text.color("&6赞助订单 &f" + order.orderNo()));
        meta.setLore(List.of(
                Text.color("&7金额：&f" + Text.yuan(order.amount()) + " 元"),
                Text.color("&7扫码支付，支付后自动发放奖励")));
        mapItem.setItemMeta(meta);

        // 给予 + 临时展示
        tempShow.show(player, mapItem, order.orderNo(), config.orderShowcaseSeconds());

        // The pending record keeps the map view id and tier id along with the amount and expiry.
        store.putPending(new OrderStore.PendingOrder(order.orderNo(), player.getUniqueId().toString(),
                player.getName(), order.amount(), order.expireAt(), view.getId(), tier.tierId()));

        player.sendMessage(Text.color(config.prefix() + config.created()));
        player.sendMessage(Text.color(config.prefix()
                + Text.replace(config.showcaseHint(),
                Map.of("seconds", String.valueOf(config.orderShowcaseSeconds())))));
        LOGGER.info("玩家 {} 创建订单 {}，金额 {} 分", player.getName(), order.orderNo(), order.amount());

        // 立即触发一次轮询
        pollService.triggerNow();
    }

    public void cancelOrder(Player player, String orderNo) {
        // 已生成的地图实体不删除
        painterMap.remove(orderNo);
        boolean existed = store.getPending(orderNo) != null;
        store.removePending(orderNo);
        player.sendMessage(Text.color(config.prefix() + config.cancelled()));
        if (existed) {
            LOGGER.info("玩家 {} 取消了订单 {}", player.getName(), orderNo);
        }
    }

    // ===== SponsorCallbacks =====

    @Override
    public void onOrderCompleted(String orderNo) {
        // The showcase is ended first. If no painter is registered for this number, only the
        // showcase and store entries are cleared.
        tempShow.endByOrderNo(orderNo);
        MapPainter painter = painterMap.get(orderNo);
        if (painter != null) {
            // 不删除地图实体，换图
            painter.update(NoticePainter.completed(orderNo));
        }

        // The entries are removed whether or not a painter was found, so a repeat callback for the
        // same order finds nothing to update.
        store.removePending(orderNo);
        painterMap.remove(orderNo);
    }

    @Override
    public void onOrderExpired(String orderNo) {
        tempShow.endByOrderNo(orderNo);
        MapPainter painter = painterMap.get(orderNo);
        if (painter != null) {
            // 不删除地图实体，换图
            painter.update(NoticePainter.expired(orderNo));
        }

        store.removePending(orderNo);
        painterMap.remove(orderNo);
        LOGGER.info("订单 {} 已过期，二维码已替换为过期提示", orderNo);
    }
}
