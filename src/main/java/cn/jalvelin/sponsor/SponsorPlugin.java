/*
 * Assembles the sponsor components when the plugin is enabled, handshakes with the website off the
 * main thread, and starts and stops polling. The config is loaded first. If the server id or
 * secret is blank, only the command is registered and every service field stays null, so each
 * public method here checks for null. The handshake updates the volatile tier cache and connection
 * flag from an async thread, and the command and status code read them from other threads. An
 * AtomicBoolean makes overlapping handshake requests from enable, refresh and reload drop out
 * rather than queue.
 */
package cn.jalvelin.sponsor;

import cn.jalvelin.sponsor.command.SponsorCommand;
import cn.jalvelin.sponsor.config.PluginConfig;
import cn.jalvelin.sponsor.model.HandshakeResult;
import cn.jalvelin.sponsor.model.Tier;
import cn.jalvelin.sponsor.net.ApiException;
import cn.jalvelin.sponsor.net.SiteClient;
import cn.jalvelin.sponsor.service.ActionExecutor;
import cn.jalvelin.sponsor.service.OrderService;
import cn.jalvelin.sponsor.service.PollService;
import cn.jalvelin.sponsor.service.TempShowService;
import cn.jalvelin.sponsor.store.OrderStore;
import cn.jalvelin.sponsor.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 插件入口。负责组装各组件、与网站握手、启停轮询。
 */
public final class SponsorPlugin extends JavaPlugin {

    /** 已执行订单保留 24 小时。 */
    private static final long EXECUTED_RETAIN_MILLIS = 24L * 60L * 60L * 1000L;

    /**
     * These fields are set in onEnable and stay null when the id or secret is missing, except
     * config, which is always loaded.
     */
    private PluginConfig config;
    private SiteClient client;
    private OrderStore store;
    private ActionExecutor actionExecutor;
    private PollService pollService;
    private TempShowService tempShowService;
    private OrderService orderService;

    /** 缓存的可用档位列表，启用时为空，握手成功后更新。 */
    private volatile List<Tier> tiers = List.of();
    /** 网站连通状态，供 /zz status 展示。 */
    private volatile boolean connected = false;
    /** 防重入标志：避免同时触发多次握手。 */
    private final AtomicBoolean handshakeRunning = new AtomicBoolean(false);

    @Override
    public void onEnable() {
        Log.bind(getLogger());
        saveDefaultConfig();
        // The plugin version from the descriptor is passed into the config along with the file
        // contents.
        this.config = PluginConfig.load(getConfig(), getDescription().getVersion());
        // The command is registered before the credential check, so /zz help and status still
        // answer while sponsoring is disabled.
        registerCommand();

        // Without an id and secret the method returns here, so store, client and services stay
        // null; onDisable, status(), refreshTiers() and reloadPlugin() check for this.
        if (config.serverId().isBlank() || config.secret().isBlank()) {
            getLogger().severe("website.server_id 或 website.secret 未配置，赞助功能已禁用。");
            return;
        }

        this.store = new OrderStore(getDataFolder().toPath(), EXECUTED_RETAIN_MILLIS);
        this.client = new SiteClient(config);
        this.actionExecutor = new ActionExecutor(this, config.baseUrl());
        this.pollService = new PollService(this, client, store, actionExecutor, config);
        // Jitter and backoff are applied before start() so the first scheduled poll already uses
        // them.
        this.pollService.setJitterRatio(config.pollJitter());
        this.pollService.setBackoffMax(config.pollBackoffMax());
        this.tempShowService = new TempShowService(this);
        Bukkit.getPluginManager().registerEvents(tempShowService, this);
        // OrderService is built after the poll and temp-show services because it takes both; the
        // next two lines then hand it back to them as the cancel handler and the poll callbacks.
        this.orderService = new OrderService(this, client, store, pollService, tempShowService, config);
        this.tempShowService.setCancelHandler(orderService::cancelOrder);
        this.pollService.setCallbacks(orderService);

        // 异步握手，成功后刷新档位；轮询随即启动。
        Bukkit.getScheduler().runTaskAsynchronously(this, this::performHandshake);
        // Polling starts right away and does not wait for the handshake; the intervals change only
        // if the handshake later reports positive values.
        pollService.start();
        // Only the first four characters of the server id reach the log.
        getLogger().info("助梦行已启用，服务器ID：" + maskSecret(config.serverId()));
    }

    private void registerCommand() {
        PluginCommand command = getCommand("zz");
        if (command == null) {
            getLogger().severe("未找到 zz 指令，赞助功能不可用。");
            return;
        }
        SponsorCommand executor = new SponsorCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    /** 与网站握手，成功则刷新档位与轮询节奏。在异步线程调用。 */
    private void performHandshake() {
        // If a handshake is already in flight, this call returns without doing anything, so a
        // refresh made during one is dropped and not retried.
        if (!handshakeRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            HandshakeResult result = client.handshake();
            this.tiers = result.tiers();
            this.connected = true;
            // A zero or negative interval from the site keeps the poller's current interval.
            if (result.pollActive() > 0) {
                pollService.setActiveInterval(result.pollActive());
            }
            if (result.pollIdle() > 0) {
                pollService.setIdleInterval(result.pollIdle());
            }
            getLogger().info("握手成功，服务器：" + result.name()
                    + "，可用档位 " + result.tiers().size() + " 个");
        } catch (ApiException e) {
            this.connected = false;
            if (e.isServerDisabled()) {
                // 服务器停用/未注册：提醒并暂停轮询。
                getLogger().severe("网站端返回 403：服务器未注册或已被停用，请检查后台配置。");
                // Only a disabled or unregistered server suspends polling; auth failures and other
                // errors leave the poller running.
                pollService.suspend("服务器未注册或被停用");
            } else if (e.isAuthFailure()) {
                getLogger().severe("握手鉴权失败（" + e.getMessage() + "），请检查 server_id 与 secret 是否正确。");
            } else {
                getLogger().severe("握手失败：" + e.getMessage());
            }
        } catch (Exception e) {
            this.connected = false;
            getLogger().severe("握手异常：" + e.getMessage());
        } finally {
            // This is reset in finally so that an unexpected exception cannot block every later
            // handshake.
            handshakeRunning.set(false);
        }
    }

    /** 主动重新拉取档位（供命令使用，异步执行）。 */
    public void refreshTiers() {
        // This covers the case where onEnable returned early because the id or secret was blank;
        // the client stays null then, even after a reload fills them in.
        if (client == null || config.serverId().isBlank() || config.secret().isBlank()) {
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(this, this::performHandshake);
    }

    /** 重载配置并重新握手。 */
    public void reloadPlugin() {
        reloadConfig();
        // The config field is replaced even when the services were never built, so command
        // prefixes and permissions follow the reloaded file.
        this.config = PluginConfig.load(getConfig(), getDescription().getVersion());
        if (pollService == null) {
            // 未配置 server_id 或 secret 而未启用时没有可更新的组件，重启服务器后新配置才会启用。
            return;
        }
        // The client, the order service and the reward placeholders switch to the reloaded config
        // at once, as do jitter and backoff; the intervals are updated by the handshake that
        // follows.
        client.setConfig(config);
        orderService.setConfig(config);
        actionExecutor.setSiteUrl(config.baseUrl());
        pollService.setJitterRatio(config.pollJitter());
        pollService.setBackoffMax(config.pollBackoffMax());
        Bukkit.getScheduler().runTaskAsynchronously(this, this::performHandshake);
    }

    @Override
    public void onDisable() {
        // Both checks cover the disabled case, where onEnable returned before creating these
        // services.
        if (tempShowService != null) {
            tempShowService.shutdown();
        }
        if (pollService != null) {
            pollService.stop();
        }
        getLogger().info("助梦行已卸载");
    }

    public PluginConfig config() {
        return config;
    }

    public List<Tier> tiers() {
        return tiers;
    }

    public OrderService orderService() {
        return orderService;
    }

    /** 连通状态快照，供 /zz status 展示。 */
    public Status status() {
        // Missing services report false or 0, so /zz status works even when sponsoring is
        // disabled.
        return new Status(connected,
                pollService != null && pollService.isRunning(),
                pollService == null ? 0 : pollService.currentInterval(),
                pollService != null && pollService.lastPollOk(),
                orderService == null ? 0 : orderService.pendingCount(),
                store == null ? 0 : store.executedCount());
    }

    /**
     * For example, "abcdef" becomes "abcd****", while null or any value of four characters or
     * fewer becomes just "****".
     */
    private static String maskSecret(String value) {
        if (value == null || value.length() <= 4) {
            return "****";
        }
        return value.substring(0, 4) + "****";
    }

    /** 状态快照记录。 */
    public record Status(boolean connected, boolean polling, int interval,
                         boolean lastPollOk, int pendingOrders, int executedOrders) {
    }
}
