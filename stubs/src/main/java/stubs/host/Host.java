// Stand-in server host, not a real Minecraft server.
package stubs.host;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

/** A server with one plug-in, driven by typed lines. */
public final class Host implements BukkitScheduler, PluginManager {
    private static volatile Host current;
    public final List<Item> items = new CopyOnWriteArrayList<>();
    /**
     * The drop location is ignored; the item is only kept in items until its remove is called, not
     * placed in a world.
     */
    public final World world = (loc, stack) -> {
        Item item = new Item() {
            public ItemStack getItemStack() { return stack; }
            public void remove() { items.remove(this); }
        };
        items.add(item);
        return item;
    };
    public final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) { print("CONSOLE: " + strip(message)); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
    };
    private final PrintStream out;
    private final Map<String, HostPlayer> players = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, PluginCommand> commands = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<PluginCommand, String> usages = new HashMap<>();
    final Set<String> granted = new HashSet<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>(); // {listener, method, ignoreCancelled}
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> daemon(r, "Async task"));
    private final List<HostMap> maps = new ArrayList<>();
    private JavaPlugin plugin;

    public Host(PrintStream out) {
        this.out = out;
        current = this;
    }

    public static Host current() { return current; }

    public static void main(String[] args) throws Exception {
        Host host = new Host(System.out);
        host.load(Path.of(args[0]), Path.of(args.length > 1 ? args[1] : "plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String l; (l = in.readLine()) != null && !l.strip().equals("stop"); ) host.line(l);
        host.stop();
    }

    public void load(Path source, Path pluginsDir) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toUri().toURL()}, Host.class.getClassLoader());
        Map<?, ?> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        map(yml.get("commands")).forEach((name, v) -> {
            PluginCommand c = new PluginCommand(name.toString());
            Object usage = map(v).get("usage"), aliases = map(v).get("aliases");
            usages.put(c, usage == null ? "/" + name : usage.toString());
            commands.put(c.getName(), c);
            for (Object a : aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases)) {
                commands.put(a.toString(), c);
            }
        });
        map(yml.get("permissions")).forEach((perm, v) -> {
            String d = String.valueOf(map(v).get("default"));
            if (d.equalsIgnoreCase("true") || d.equalsIgnoreCase("not op")) granted.add(perm.toString());
        });
        String name = yml.get("name").toString();
        PluginDescriptionFile desc = new PluginDescriptionFile(name, String.valueOf(yml.get("version")), yml.get("main").toString());
        main.submit(() -> {
            plugin = loader.loadClass(desc.getMain()).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            plugin.init(desc, pluginsDir.resolve(name).toFile(), loader, commands, logger(name));
            try {
                plugin.onEnable();
            } catch (Throwable t) { // as a server does: logged, then the plug-in is disabled and its commands are gone
                log("Error occurred while enabling " + name, t);
                plugin.onDisable();
                plugin = null;
                commands.clear();
            }
            return null;
        }).get();
    }

    /** Handles one typed line; returns once the main thread has run it. */
    public void line(String line) { onMain(() -> handle(line.strip())); }

    public void stop() {
        if (main.isShutdown()) return;
        if (plugin != null) onMain(plugin::onDisable);
        main.shutdownNow();
        async.shutdownNow();
    }

    private void handle(String line) {
        if (line.isEmpty()) return;
        String[] w = line.split(" ");
        String rest = line.substring(w[0].length()).strip();
        HostPlayer p = players.get(w.length > 1 && w[0].matches("join|quit") ? w[1] : w[0]);
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
        } else if (w[0].equals("join") && w.length > 1) { // a player who comes back keeps the inventory
            players.computeIfAbsent(w[1], n -> new HostPlayer(this, n, w.length > 2 && w[2].equals("op"))).online = true;
            print(w[1] + " joined");
        } else if (w[0].equals("map") && w.length == 3 && w[1].matches("\\d+")) { // a map by its id, as an item frame shows it
            int id = Integer.parseInt(w[1]);
            if (id >= maps.size()) {
                print("no map " + id);
            } else {
                maps.get(id).draw(null, new File(w[2]));
                print("map " + id + " written to " + w[2]);
            }
        } else if (p == null || !p.online) {
            print(line + ": no such player online");
        } else if (w[0].equals("quit")) {
            fire(new PlayerQuitEvent(p));
            p.online = false;
            print(p.getName() + " left");
        } else if (rest.startsWith("/")) {
            dispatch(p, rest.substring(1));
        } else {
            p.act(rest);
        }
    }

    public boolean dispatch(CommandSender sender, String line) {
        String[] w = line.split(" ", -1), args = Arrays.copyOfRange(w, 1, w.length);
        PluginCommand c = commands.get(w[0]);
        if (c == null) {
            if (w[0].equalsIgnoreCase("give")) return give(sender, args);
            sender.sendMessage("Unknown command");
            return false;
        }
        try {
            if (c.getExecutor() != null && c.getExecutor().onCommand(sender, c, w[0], args)) return true;
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            log("Unhandled exception executing command /" + line, t);
            return false;
        }
        for (String u : usages.get(c).replace("<command>", w[0]).split("\n")) sender.sendMessage(u);
        return false;
    }

    private boolean give(CommandSender sender, String[] a) {
        try {
            Player p = players.get(a[0]);
            if (!p.isOnline()) throw new IllegalArgumentException();
            // Only constants of the stub's Material enum are accepted, matched by upper-casing the
            // name, so a namespaced id such as minecraft:diamond is refused.
            Material m = Material.valueOf(a[1].toUpperCase(Locale.ROOT));
            int n = a.length > 2 ? Integer.parseInt(a[2]) : 1;
            if (m == Material.AIR || n < 1) throw new IllegalArgumentException();
            p.getInventory().addItem(new ItemStack(m, n));
            sender.sendMessage("Gave " + n + " " + m + " to " + p.getName());
            return true;
        } catch (RuntimeException e) { // no such player or material, a bad amount, or too few arguments
            sender.sendMessage("Usage: /give <online player> <material> [amount]");
            return false;
        }
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.online && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public synchronized MapView createMap(World world) {
        // Map ids run from 0 in creation order and live only in this Host, so a new host starts
        // again at 0; a server keeps its maps with the world.
        maps.add(new HostMap(maps.size()));
        return maps.get(maps.size() - 1);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods from getMethods are registered and handlers run in registration
        // order; Bukkit also registers non-public @EventHandler methods declared on the listener
        // class and orders handlers by priority.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Object[] {listener, m, h.ignoreCancelled()});
            }
        }
    }

    public <T extends Event> T fire(T event) {
        for (Object[] h : handlers) {
            Method m = (Method) h[1];
            if (!m.getParameterTypes()[0].isInstance(event) || (Boolean) h[2] && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                m.invoke(h[0], event);
            } catch (Exception e) {
                log("Could not pass event " + event.getClass().getSimpleName(), e instanceof InvocationTargetException i ? i.getCause() : e);
            }
        }
        return event;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        // Delays become wall-clock time at 50 ms per tick on the scheduler thread, where a server
        // counts ticks.
        return task(main.schedule(() -> run(task), Math.max(1, delayTicks) * 50, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return task(async.submit(() -> run(task))); }

    private BukkitTask task(Future<?> future) {
        return new BukkitTask() {
            public void cancel() { future.cancel(false); }
        };
    }

    private void run(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            log("Task threw an exception", t);
        }
    }

    private void onMain(Runnable job) {
        try {
            main.submit(job).get();
        } catch (InterruptedException | ExecutionException e) {
            log("Unhandled exception", e.getCause() != null ? e.getCause() : e);
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) { log(r.getLevel(), "[" + name + "] " + new SimpleFormatter().formatMessage(r), r.getThrown()); }
            public void flush() {}
            public void close() {}
        });
        return logger;
    }

    private void log(String message, Throwable t) { log(Level.SEVERE, message, t); }

    private void log(Level level, String message, Throwable t) {
        synchronized (out) {
            out.println("[" + level.getName() + "] " + message);
            if (t != null) t.printStackTrace(out);
        }
    }

    void print(String line) { out.println(line); }

    static String strip(String s) { return s == null ? null : s.replaceAll("(?i)§[0-9a-fk-orx]", ""); }

    private static Map<?, ?> map(Object o) { return o instanceof Map<?, ?> m ? m : Map.of(); }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
