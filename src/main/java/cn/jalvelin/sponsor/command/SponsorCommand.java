/*
 * Handles the /zz command and its tab completion. No argument or "list" starts an async tier
 * refresh and immediately shows the cached list, so a refresh shows up only on a later call.
 * Subcommands match case-insensitively, and reload and status need the admin permission. Any other
 * first word is resolved as a tier id or a yuan amount for a player with the command permission,
 * then passed to OrderService.createOrder. Players get clickable tier lines that run /zz with the
 * tier id, and non-players get the configured text template.
 */
package cn.jalvelin.sponsor.command;

import cn.jalvelin.sponsor.SponsorPlugin;
import cn.jalvelin.sponsor.model.Tier;
import cn.jalvelin.sponsor.util.Fancy;
import cn.jalvelin.sponsor.util.Text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /zz 插件指令：
 * <ul>
 *   <li>/zz —— 查看档位列表（可点击）</li>
 *   <li>/zz [档位ID|金额] —— 创建订单展示二维码</li>
 *   <li>/zz help —— 帮助</li>
 *   <li>/zz reload —— 重载配置并重新连接（管理员）</li>
 *   <li>/zz status —— 查看连接状态（管理员）</li>
 * </ul>
 */
public final class SponsorCommand implements CommandExecutor, TabCompleter {

    private final SponsorPlugin plugin;

    public SponsorCommand(SponsorPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // The refresh runs asynchronously, so this list comes from the old cache; right after
            // startup it can still be empty.
            plugin.refreshTiers();
            sendTierList(sender);
            return true;
        }

        // Locale.ROOT keeps case mapping independent of the server locale, so subcommand matching
        // behaves the same on every locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "help" -> sendHelp(sender);
            case "list" -> {
                plugin.refreshTiers();
                sendTierList(sender);
            }
            case "reload" -> {
                if (!checkAdmin(sender)) {
                    return true;
                }
                plugin.reloadPlugin();
                // The reload handshake is still running asynchronously here, so this message
                // confirms that the config was re-read, not that the connection succeeded.
                sender.sendMessage(Text.color(plugin.config().prefix() + "&a配置已重载。"));
            }
            case "status" -> {
                if (!checkAdmin(sender)) {
                    return true;
                }
                sendStatus(sender);
            }
            // This branch is reached only when the first word matches none of the subcommands
            // above; any extra arguments are ignored.
            default -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(Text.color(plugin.config().prefix() + "&c该指令只能由玩家执行。"));
                    return true;
                }
                if (!player.hasPermission(plugin.config().commandPermission())) {
                    player.sendMessage(Text.color(plugin.config().prefix() + plugin.config().noPermission()));
                    return true;
                }
                Tier tier = resolveTier(args[0]);
                if (tier == null) {
                    player.sendMessage(Text.color(plugin.config().prefix()
                            + "&c无效的赞助档位或金额：&f" + args[0]));
                    // After a failed lookup the list is shown again so the player can click a
                    // valid tier.
                    sendTierList(player);
                    return true;
                }
                plugin.orderService().createOrder(player, tier);
            }
        }
        return true;
    }

    private boolean checkAdmin(CommandSender sender) {
        if (sender.hasPermission(plugin.config().adminPermission())) {
            return true;
        }
        sender.sendMessage(Text.color(plugin.config().prefix() + plugin.config().noPermission()));
        return false;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Text.color(plugin.config().prefix() + "&e助梦行"));
        sender.sendMessage(Text.color("&7/zz &8- &f查看档位列表（点击即可下单）"));
        sender.sendMessage(Text.color("&7/zz <档位ID|金额> &8- &f创建订单并获取二维码"));
        // Admin-only subcommands are listed only to senders who may run them.
        if (sender.hasPermission(plugin.config().adminPermission())) {
            sender.sendMessage(Text.color("&7/zz reload &8- &f重载配置"));
            sender.sendMessage(Text.color("&7/zz status &8- &f查看连接状态"));
        }
    }

    /** 发送赞助档位列表，玩家可直接点击创建订单。 */
    private void sendTierList(CommandSender sender) {
        List<Tier> tiers = plugin.tiers();
        // 标题上下各一条分隔线，两侧图标点缀。
        sender.sendMessage(Text.color(Fancy.divider()));
        sender.sendMessage(Text.color("   " + Fancy.icon() + " " + Fancy.rainbow("赞助档位") + " " + Fancy.icon()));
        sender.sendMessage(Text.color(Fancy.divider()));
        // With an empty cache, the method prints a retry hint and a closing divider and stops.
        if (tiers.isEmpty()) {
            sender.sendMessage(Text.color("&7暂无可用档位（正在刷新，请稍候后重试）"));
            sender.sendMessage(Text.color(Fancy.divider()));
            return;
        }
        for (Tier tier : tiers) {
            sendTierEntry(sender, tier);
        }
        sender.sendMessage(Text.color(Fancy.divider()));
        sender.sendMessage(Text.color("&7" + Fancy.icon() + " 点击任意档位，立即获取二维码"));
    }

    /**
     * 发送单档位条目：玩家端可点击执行 {@code /zz <档位ID>}。
     */
    private void sendTierEntry(CommandSender sender, Tier tier) {
        if (sender instanceof Player player) {
            char accent = Fancy.accent();
            // A null or blank display name falls back to the tier id.
            String name = tier.name() == null || tier.name().isBlank() ? tier.tierId() : tier.name();
            String line = " &" + accent + Fancy.icon() + " &f" + name + " &8[&f" + tier.amountYuan()
                    + " &8元] &" + Fancy.tint() + "◀ 点击下单";
            // Clicking runs /zz with the tier id, which goes back through onCommand's default
            // branch and resolveTier.
            ClickEvent click = new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/zz " + tier.tierId());
            HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    TextComponent.fromLegacyText(
                            Text.color("&" + accent + "点击赞助 &f" + tier.amountYuan() + " &" + accent + "元")));
            BaseComponent[] parts =
                    TextComponent.fromLegacyText(Text.color(line));
            // fromLegacyText splits the line into several components at color codes, so each one
            // needs the click and hover events, or only part of the line would respond.
            for (BaseComponent part : parts) {
                part.setClickEvent(click);
                part.setHoverEvent(hover);
            }
            player.spigot().sendMessage(parts);
        } else {
            // Non-player senders cannot click, so they get the configured template with tier_id
            // and amount_yuan filled in.
            sender.sendMessage(Text.color(Text.replace(plugin.config().tierListItem(), Map.of(
                    "tier_id", tier.tierId(),
                    "amount_yuan", tier.amountYuan()))));
        }
    }

    private void sendStatus(CommandSender sender) {
        SponsorPlugin.Status status = plugin.status();
        sender.sendMessage(Text.color(plugin.config().prefix() + "&e连接状态"));
        sender.sendMessage(Text.color("&7握手：&f" + (status.connected() ? "成功" : "失败")));
        sender.sendMessage(Text.color("&7轮询：&f" + (status.polling() ? "运行中" : "已停止")
                + " &7间隔 &f" + status.interval() + "s"));
        sender.sendMessage(Text.color("&7最近一次轮询：&f" + (status.lastPollOk() ? "成功" : "失败")));
        sender.sendMessage(Text.color("&7待支付订单：&f" + status.pendingOrders()));
        sender.sendMessage(Text.color("&7已执行订单：&f" + status.executedOrders()));
    }

    /**
     * 解析用户输入为档位。先按 tier_id 精确匹配，再按金额（元）匹配。
     */
    private Tier resolveTier(String arg) {
        List<Tier> tiers = plugin.tiers();
        for (Tier tier : tiers) {
            // The id match ignores case and returns the first matching tier in list order, before
            // any amount parsing.
            if (tier.tierId().equalsIgnoreCase(arg)) {
                return tier;
            }
        }
        BigDecimal amount;
        try {
            // The input is trimmed before parsing, and text that is not a number means no tier.
            amount = new BigDecimal(arg.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Yuan are converted to fen and the remainder is truncated; for example, "10" gives 1000,
        // and "9.999" gives 999.9, which becomes 999.
        int fen = amount.multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.DOWN).intValue();
        for (Tier tier : tiers) {
            // Tier amounts are compared in fen, and the first tier with an equal amount wins.
            if (tier.amount() == fen) {
                return tier;
            }
        }
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> result = new ArrayList<>();
        // For the first word, subcommands come first, then admin commands for admins, then every
        // cached tier id.
        if (args.length == 1) {
            result.add("list");
            result.add("help");
            if (sender.hasPermission(plugin.config().adminPermission())) {
                result.add("reload");
                result.add("status");
            }
            for (Tier tier : plugin.tiers()) {
                result.add(tier.tierId());
            }
        } else if (args.length == 2) {
            for (Tier tier : plugin.tiers()) {
                result.add(tier.amountYuan());
            }
        }
        // Suggestions are filtered by a case-insensitive prefix of the last word; when there are
        // no arguments the prefix is empty, so everything passes.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return result.stream().filter(item -> item.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
