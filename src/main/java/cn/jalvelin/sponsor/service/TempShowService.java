/*
 * Temporarily puts a map item into a player's main hand for a set number of seconds and then gives
 * back what was there, tracking one show per player by UUID. Each show ends when its timer fires,
 * the player quits, its order is ended through endByOrderNo, or shutdown runs; end handles all of
 * these, and only the first call for a show restores items. Dropping the shown map cancels the
 * drop, notifies the CancelHandler and restores the hand on the next tick. Which map belongs to
 * which order is read back from the item's display name.
 */
package cn.jalvelin.sponsor.service;

import cn.jalvelin.sponsor.util.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * 临时展示二维码：将一个地图物品临时放入玩家主手 N 秒，结束后恢复原手持物品。
 *
 * <p>状态跟踪：通过在 ItemStack displayName 内嵌订单号，
 * 在 PlayerDropItemEvent 时判定是否为同一订单。
 */
public final class TempShowService implements Listener {

    /** 玩家丢出展示中的二维码时的回调。 */
    @FunctionalInterface
    public interface CancelHandler {
        void onCancel(Player player, String orderNo);
    }

    private static final Log LOGGER = Log.of(TempShowService.class);

    private final Plugin plugin;

    /**
     * Per-player record: the order, a copy of the former main-hand stack, a copy of the map shown,
     * and the timer that ends the show.
     */
    private static final class Show {
        private final String orderNo;
        private final ItemStack original;
        private final ItemStack display;
        private BukkitTask task;

        private Show(String orderNo, ItemStack original, ItemStack display) {
            this.orderNo = orderNo;
            this.original = original;
            this.display = display;
        }
    }

    /**
     * Keyed by player UUID, so each player has at most one show; a new show ends the earlier one
     * first.
     */
    private final Map<UUID, Show> shows = new ConcurrentHashMap<>();
    private volatile CancelHandler cancelHandler;

    public TempShowService(Plugin plugin) {
        this.plugin = plugin;
    }

    public void setCancelHandler(CancelHandler handler) {
        this.cancelHandler = handler;
    }

    public void show(Player player, ItemStack display, String orderNo, int seconds) {
        // 如果已有展示，先收回
        end(player.getUniqueId());

        // Cloned before the hand is overwritten so the former stack survives the swap.
        ItemStack original = player.getInventory().getItemInMainHand().clone();
        player.getInventory().setItemInMainHand(display);
        player.updateInventory();

        // The stored display copy is what removeItem later searches for when the map has left the
        // main hand.
        final Show show = new Show(orderNo, original, display.clone());
        show.task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            end(player.getUniqueId());
        }, Math.max(1, seconds) * 20L);
        shows.put(player.getUniqueId(), show);
    }

    /**
     * 按订单号结束展示。
     */
    public void endByOrderNo(String orderNo) {
        // Matching players are collected first and then ended; several players showing the same
        // order are all ended.
        shows.entrySet().stream()
                .filter(e -> e.getValue().orderNo.equals(orderNo))
                .map(Map.Entry::getKey)
                .toList()
                .forEach(this::end);
    }

    public void end(UUID uuid) {
        // Removing first means only one caller restores items, whichever of timer, quit, shutdown
        // or endByOrderNo gets here first.
        Show show = shows.remove(uuid);
        if (show == null) return;
        if (show.task != null) show.task.cancel();
        Player p = Bukkit.getPlayer(uuid);
        // Restoring needs an online player; otherwise only the record and timer are cleared.
        if (p == null || !p.isOnline()) return;
        restore(p, show);
    }

    public void shutdown() {
        // Iterates over a copy of the keys because end removes entries.
        for (UUID uuid : shows.keySet().toArray(new UUID[0])) {
            end(uuid);
        }
    }

    private void restore(Player p, Show show) {
        // 只有当玩家当前主手仍是该订单的二维码，才直接恢复；
        // 如果玩家已经切槽位换了其他物品，则从背包收回二维码，原物品返还到背包而非覆盖。
        ItemStack current = p.getInventory().getItemInMainHand();
        // The hand still holds this order's map, so the former stack goes straight back into it.
        if (show.orderNo.equals(extractOrderNo(current))) {
            p.getInventory().setItemInMainHand(show.original);
        } else {
            // removeItem matches by item similarity, so the stored display copy finds the map in
            // whichever slot it moved to.
            p.getInventory().removeItem(show.display);
            returnItem(p, show.original);
        }
        p.updateInventory();
        LOGGER.info("玩家 {} 的订单 {} 二维码展示已收起", p.getName(), show.orderNo);
    }

    /**
     * 将物品返还玩家。若物品为 AIR 或 null，直接忽略；
     * 背包塞不下时掉落在脚下，防止丢失。
     */
    private static void returnItem(Player p, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return;
        }
        // addItem returns the stacks that did not fit; those are dropped at the player's location.
        Map<Integer, ItemStack> leftover = p.getInventory().addItem(item);
        leftover.values().forEach(rest ->
                p.getWorld().dropItemNaturally(p.getLocation(), rest));
    }

    // ---- 事件监听 ----

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // 退出时结束展示
        end(e.getPlayer().getUniqueId());
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        Player p = e.getPlayer();
        Show show = shows.get(p.getUniqueId());
        if (show == null) return;

        ItemStack dropped = e.getItemDrop().getItemStack();
        String droppedOrder = extractOrderNo(dropped);
        // Drops of any other item, or of a different order's map, proceed normally.
        if (!show.orderNo.equals(droppedOrder)) return;

        // 取消此订单，移除展示
        shows.remove(p.getUniqueId());
        // A cancelled drop keeps the map in the inventory, and the spawned drop entity is removed
        // as well so no copy stays in the world.
        e.setCancelled(true);
        e.getItemDrop().remove();
        // The timer is cancelled so the scheduled end does not run for a show that is already
        // gone.
        if (show.task != null) show.task.cancel();

        // 通知取消
        CancelHandler h = this.cancelHandler;
        if (h != null) h.onCancel(p, show.orderNo);

        LOGGER.info("玩家 {} 丢出二维码，订单 {} 已取消支付", p.getName(), show.orderNo);

        // 恢复原手持物品；若玩家当前主手已不是此地图（如已切换槽位），收回二维码并将原物品返还到背包
        ItemStack original = show.original;
        // Deferred to a later tick so the inventory reflects the cancelled drop before deciding
        // where the map now sits.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!p.isOnline()) return;
            ItemStack current = p.getInventory().getItemInMainHand();
            boolean originalNonEmpty = original != null && original.getType() != Material.AIR;
            if (show.orderNo.equals(extractOrderNo(current))) {
                // An empty former stack clears the hand instead of putting an AIR stack back.
                p.getInventory().setItemInMainHand(originalNonEmpty ? original : null);
            } else {
                p.getInventory().removeItem(show.display);
                returnItem(p, original);
            }
            p.updateInventory();
        });
    }

    /**
     * 从地图物品显示名称中提取订单号：取 "赞助订单" 之后、从首个 S 开始到空白前的文本。
     */
    private static String extractOrderNo(ItemStack item) {
        if (item == null || item.getType() != Material.FILLED_MAP) return null;
        MapMeta meta = (MapMeta) item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return null;
        String name = meta.getDisplayName();
        // 去除颜色代码
        name = name.replaceAll("§[0-9a-fk-orx]", "").trim();
        int idx = name.indexOf("赞助订单");
        if (idx < 0) return null;
        String rest = name.substring(idx + "赞助订单".length()).trim();
        // 从首个 S 开始，取第一个空白前的字符作为订单号
        int sIdx = rest.indexOf('S');
        if (sIdx < 0) return null;
        // Example: "§6赞助订单 S123 scan" becomes "赞助订单 S123 scan", rest is "S123 scan", and the text
        // up to the first whitespace, "S123", is returned.
        String orderNo = rest.substring(sIdx).split("\\s+")[0];
        return orderNo.isEmpty() ? null : orderNo;
    }
}
