// Stand-in server host, not a real Minecraft server.
package stubs.host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.*;
import net.md_5.bungee.api.chat.*;
import org.bukkit.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.*;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.*;

/** A player, who is also their own inventory (36 slots; the held one, 0 to 8, is the main hand). */
final class HostPlayer implements Player, PlayerInventory {
    /**
     * Only the 36 storage slots exist here; a Bukkit player inventory also has armor and off-hand
     * slots.
     */
    final ItemStack[] slots = new ItemStack[36];
    volatile boolean online = true;
    private int held;
    private final Host host;
    private final String name;
    private final boolean op;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            ClickEvent click = click(Arrays.asList(components));
            HostPlayer.this.sendMessage(BaseComponent.toPlainText(components) + (click == null ? "" : " [click: " + click.getValue() + "]"));
        }
    };

    HostPlayer(Host host, String name, boolean op) {
        this.host = host;
        this.name = name;
        this.op = op;
    }

    void act(String action) {
        ItemStack hand = getItemInMainHand();
        ItemMeta meta = hand.getItemMeta();
        if (action.startsWith("tab /")) {
            String t = action.substring(5);
            String[] a = (t.contains(" ") ? t : t + " ").split(" ", -1);
            PluginCommand c = host.commands.get(a[0]);
            List<String> r = c == null || c.getTabCompleter() == null ? null
                    : c.getTabCompleter().onTabComplete(this, c, a[0], Arrays.copyOfRange(a, 1, a.length));
            say(" tab: " + (r == null ? "" : String.join(", ", r)));
        } else if (action.equals("inv")) {
            StringJoiner others = new StringJoiner(", ");
            for (int i = 0; i < 36; i++) if (slots[i] != null && i != held) others.add(slots[i].getType() + " x" + slots[i].getAmount());
            say(" hand: " + (meta == null ? "empty" : hand.getType() + " x" + hand.getAmount()
                    + (meta.hasDisplayName() ? " \"" + Host.strip(meta.getDisplayName()) + "\"" : "")
                    + (meta instanceof MapMeta mm && mm.getMapView() != null ? " map " + mm.getMapView().getId() : "")));
            say(" inventory: " + (others.length() == 0 ? "empty" : others));
        } else if (action.matches("slot [0-8]")) {
            held = action.charAt(5) - '0';
            say(" holds slot " + held);
        } else if (action.equals("drop") && meta != null) {
            setItemInMainHand(null);
            Item item = host.world.dropItemNaturally(getLocation(), hand);
            boolean cancelled = host.fire(new PlayerDropItemEvent(this, item)).isCancelled();
            if (cancelled) {
                item.remove();
                setItemInMainHand(item.getItemStack());
            }
            say(cancelled ? " drop cancelled" : " dropped " + hand.getType());
        } else if (action.equals("drop")) {
            say(" has nothing in hand");
        } else if (action.startsWith("map ")) {
            String file = action.substring(4).strip();
            if (meta instanceof MapMeta mm && mm.getMapView() instanceof HostMap view) {
                view.draw(this, new File(file));
                say(" map written to " + file);
            } else {
                say(" holds no map");
            }
        } else {
            say(": unknown action " + action);
        }
    }

    private void say(String text) { host.print(name + text); }

    private static boolean plain(ItemStack s) {
        ItemMeta m = s.getItemMeta();
        return m == null || !m.hasDisplayName() && m.getLore() == null && !(m instanceof MapMeta mm && mm.getMapView() != null);
    }

    private static ClickEvent click(List<BaseComponent> components) {
        for (BaseComponent c : components == null ? List.<BaseComponent>of() : components) {
            ClickEvent e = c.getClickEvent() != null ? c.getClickEvent() : click(c.getExtra());
            if (e != null) return e;
        }
        return null;
    }

    public void sendMessage(String message) { say(": " + Host.strip(message)); }
    /**
     * Being op grants every permission here; in Bukkit an op still lacks permissions whose default
     * is false.
     */
    public boolean hasPermission(String permission) { return op || host.granted.contains(permission); }
    public String getName() { return name; }
    /**
     * Always the offline-mode UUID derived from the name, whereas online-mode servers give account
     * UUIDs.
     */
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    public boolean isOnline() { return online; }
    public PlayerInventory getInventory() { return this; }
    /**
     * Does nothing, where a real server resends the inventory to the client.
     */
    public void updateInventory() {}
    public World getWorld() { return host.world; }
    /**
     * A fixed spot, not where the player stands.
     */
    public Location getLocation() { return new Location(host.world, 0, 64, 0); }
    public Spigot spigot() { return spigot; }

    public synchronized ItemStack getItemInMainHand() { return slots[held] == null ? new ItemStack(Material.AIR) : slots[held]; }

    public synchronized void setItemInMainHand(ItemStack item) {
        slots[held] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack it = items[i];
            boolean plain = plain(it);
            int n = it.getAmount();
            for (int j = 0; j < 72 && n > 0; j++) { // the slots twice: first merging, then into empty ones
                ItemStack s = slots[j % 36];
                // Stacks cap at 64 for every material and items with meta never merge, unlike
                // Bukkit, which uses the material's maximum stack size and merges similar items.
                int have = s == null ? 0 : s.getAmount(), k = plain ? Math.min(64 - have, n) : n;
                if (j < 36 ? s != null && plain && plain(s) && s.getType() == it.getType() && k > 0 : s == null) {
                    slots[j % 36] = plain ? new ItemStack(it.getType(), have + k) : it.clone();
                    n -= k;
                }
            }
            if (n > 0) left.put(i, plain ? new ItemStack(it.getType(), n) : it.clone());
        }
        return left;
    }

    /** Takes the items out of the slots holding the same type, name, lore and map. */
    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int n = items[i].getAmount();
            for (int j = 0; j < 36 && n > 0; j++) {
                ItemStack s = slots[j];
                if (s == null || s.getType() != items[i].getType() || !key(s).equals(key(items[i]))) continue;
                int k = Math.min(n, s.getAmount());
                slots[j] = k == s.getAmount() ? null : copy(s, s.getAmount() - k);
                n -= k;
            }
            if (n > 0) left.put(i, copy(items[i], n));
        }
        return left;
    }

    private static List<Object> key(ItemStack s) {
        ItemMeta m = s.getItemMeta();
        return m == null ? List.of() : Arrays.asList(m.getDisplayName(), m.getLore(), m instanceof MapMeta mm ? mm.getMapView() : null);
    }

    private static ItemStack copy(ItemStack s, int amount) {
        ItemStack c = new ItemStack(s.getType(), amount);
        c.setItemMeta(s.getItemMeta());
        return c;
    }
}
