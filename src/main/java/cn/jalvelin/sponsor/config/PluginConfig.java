/*
 * Reads every plugin setting from a Bukkit FileConfiguration into one immutable record, and falls
 * back to a built-in default for any missing key. Instances are built only through load.
 * SiteClient receives a whole new instance through setConfig rather than having one changed. The
 * version comes from the caller, not from the file. Message strings are stored raw, with their &
 * colour codes and {name} placeholders still in them.
 */
package cn.jalvelin.sponsor.config;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * config.yml 的只读快照，启用与重载时各读取一次。
 */
public record PluginConfig(String version,
                           String baseUrl,
                           String serverId,
                           String secret,
                           int pollIdle,
                           double pollJitter,
                           int pollBackoffMax,
                           int orderCooldown,
                           int maxPendingPerServer,
                           int orderShowcaseSeconds,
                           String qrErrorCorrection,
                           int qrQuietZoneModules,
                           int qrMinModulePixels,
                           String commandPermission,
                           String adminPermission,
                           String prefix,
                           String noPermission,
                           String tierListItem,
                           String cooldown,
                           String orderFailed,
                           String created,
                           String showcaseHint,
                           String cancelled) {

    /**
     * Any missing key gets the default written beside its path, and website.server_id and
     * website.secret default to empty text. No value is range-checked here, so a zero or negative
     * poll or cooldown value passes through as read.
     */
    public static PluginConfig load(FileConfiguration c, String version) {
        // Arguments must follow the record component order exactly, because most of them are
        // Strings and a swap would still compile.
        return new PluginConfig(version,
                c.getString("website.base_url", "http://localhost:8765"),
                c.getString("website.server_id", ""),
                c.getString("website.secret", ""),
                c.getInt("poll.idle", 30),
                c.getDouble("poll.jitter", 0.1),
                c.getInt("poll.backoff_max", 60),
                c.getInt("order.cooldown", 30),
                c.getInt("order.max_pending_per_server", 10),
                c.getInt("order.showcase_seconds", 60),
                c.getString("qr.error_correction", "AUTO"),
                c.getInt("qr.quiet_zone_modules", 4),
                c.getInt("qr.min_module_pixels", 2),
                c.getString("permissions.command", "sponsor.use"),
                c.getString("permissions.admin", "sponsor.admin"),
                c.getString("messages.prefix", "&6[助梦行] &r"),
                c.getString("messages.no_permission", "&c你没有权限执行此操作。"),
                c.getString("messages.tier_list_item", "&e{tier_id} &7- &f{amount_yuan} 元"),
                c.getString("messages.cooldown", "&c下单过于频繁，请 {seconds} 秒后再试。"),
                c.getString("messages.order_failed", "&c创建订单失败：{reason}"),
                c.getString("messages.created", "&a订单已创建，请用手机扫描手中地图上的二维码完成支付。"),
                c.getString("messages.showcase_hint", "&7二维码将展示 {seconds} 秒，丢出地图即可取消订单。"),
                c.getString("messages.cancelled", "&e订单已取消。"));
    }
}
