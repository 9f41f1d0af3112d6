// Part of a stand-in for the Minecraft server (see README.md): it loads one plugin and runs console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads a plugin as a server does (plugin.yml, main class, onEnable) and runs one console line an
 * action: players joining, dying and clicking, and the plugin's commands. See README.md.
 */
public class StandinServer implements Server, PluginManager {

    private final File folder;
    private final PrintStream out;
    /** Every player seen, by lower-case name; one who quit stays as an offline player. */
    private final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message)         { print(strip(message)); }
        public boolean hasPermission(String permission) { return true; }
        public String getName()                         { return "CONSOLE"; }
    };
    private String pluginName;
    private JavaPlugin plugin;

    /** Runs in the given working folder and prints to the given stream, so a test can start one. */
    public StandinServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-standin.jar <plugin.jar>");
            System.exit(2);
        }
        StandinServer server = new StandinServer(new File("."), System.out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
            server.run(line);
        }
        server.run("stop");
    }

    // ─── Loading ────────────────────────────────────────────────────────────

    /** Loads a plugin jar, or a folder of its classes, and enables it. */
    public void load(File jar) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new FileNotFoundException("No plugin.yml in " + jar);
            yml = new Yaml().load(in);
        }
        pluginName = (String) yml.get("name");
        Map<String, Object> declared = section(yml, "commands");
        for (String name : declared.keySet()) {
            commands.put(name.toLowerCase(), new PluginCommand(name, (String) section(declared, name).get("usage")));
        }
        Map<String, Object> permissions = section(yml, "permissions");
        for (String permission : permissions.keySet()) {
            // Only a default of true counts here. Bukkit also reads op, not op and false, and
            // gives a permission with no default to ops.
            if (Boolean.TRUE.equals(section(permissions, permission).get("default"))) defaultPermissions.add(permission);
        }
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> yml, String key) {
        return yml.get(key) instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    // ─── What the plugin's JavaPlugin asks of its host ──────────────────────

    public String pluginName()                  { return pluginName; }
    public File dataFolder()                    { return new File(folder, "plugins/" + pluginName); }
    public PluginCommand command(String name)   { return commands.get(name.toLowerCase()); }
    public void print(String line)              { out.println(line); }

    boolean isDefault(String permission) {
        return defaultPermissions.contains(permission);
    }

    // ─── Console lines ──────────────────────────────────────────────────────

    /** Runs one console line; what it causes is printed to this server's stream. */
    public void run(String line) {
        String[] w = line.strip().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
                case "quit" -> {
                    StandinPlayer player = player(w[1]);
                    player.closeInventory();
                    player.online = false;
                    print(player.getName() + " left the game");
                }
                case "give" -> player(w[1]).inventory.setItem(Integer.parseInt(w[2]),
                        new ItemStack(Material.valueOf(w[3].toUpperCase()), w.length > 4 ? Integer.parseInt(w[4]) : 1));
                case "xp" -> player(w[1]).giveExp(Integer.parseInt(w[2]));
                case "inv" -> {
                    StandinPlayer player = player(w[1]);
                    show(player.inventory);
                    print("  xp: " + player.experience + " (level " + player.level + ")");
                }
                case "kill" -> kill(player(w[1]), w);
                case "as" -> dispatch(player(w[1]), Arrays.copyOfRange(w, 2, w.length));
                case "tab" -> tab(line.stripLeading().split(" ", -1));
                case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
                case "close" -> player(w[1]).closeInventory();
                case "stop" -> plugin.onDisable();
                default -> dispatch(console, w);
            }
        } catch (RuntimeException e) {
            e.printStackTrace(out);
        }
    }

    private StandinPlayer player(String name) {
        StandinPlayer player = players.get(name.toLowerCase());
        if (player == null || !player.online) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void join(String name, boolean op) {
        StandinPlayer player = players.computeIfAbsent(name.toLowerCase(), k -> new StandinPlayer(this, name));
        player.online = true;
        player.op = op;
        print(player.getName() + " joined the game");
    }

    /** kill NAME [CAUSE | by KILLER]: an online KILLER is a player, any other name a mob. */
    private void kill(StandinPlayer victim, String[] w) {
        victim.killer = null;
        victim.lastDamageCause = null;
        String message = victim.getName() + " died";
        if (w.length > 3 && w[2].equals("by")) {
            StandinPlayer online = players.get(w[3].toLowerCase());
            Entity damager = online != null && online.online ? online : new Mob(w[3]);
            if (damager instanceof Player killer) victim.killer = killer;
            victim.lastDamageCause = new EntityDamageByEntityEvent(damager, DamageCause.ENTITY_ATTACK);
            message = victim.getName() + " was slain by " + damager.getName();
        } else if (w.length > 2) {
            DamageCause cause = DamageCause.valueOf(w[2].toUpperCase());
            victim.lastDamageCause = new EntityDamageEvent(cause);
            message = victim.getName() + " died (" + cause + ")";
        }
        print(message);
        callEvent(new PlayerDeathEvent(victim, message));
        // As in a death, the items drop and the experience is lost.
        Arrays.fill(victim.inventory.slots, null);
        victim.experience = 0;
        victim.level = 0;
        victim.exp = 0;
    }

    /** An executor that returns false gets the command's usage sent back, as on a server. */
    private void dispatch(CommandSender sender, String[] w) {
        PluginCommand command = command(w[0]);
        if (command == null) {
            sender.sendMessage("Unknown command");
        } else if (!command.getExecutor().onCommand(sender, command, w[0], Arrays.copyOfRange(w, 1, w.length))
                && command.getUsage() != null) {
            sender.sendMessage(command.getUsage().replace("<command>", w[0]));
        }
    }

    /** tab WHO COMMAND ARGS…: a trailing space leaves an empty last argument, as a client sends it. */
    private void tab(String[] w) {
        CommandSender sender = w[1].equals("console") ? console : player(w[1]);
        PluginCommand command = command(w[2]);
        if (command == null) {
            print("Unknown command");
            return;
        }
        print(String.valueOf(command.getTabCompleter().onTabComplete(sender, command, w[2], Arrays.copyOfRange(w, 3, w.length))));
    }

    /** A click the plugin leaves uncancelled takes the item out of the slot. */
    private void click(StandinPlayer player, int slot) {
        SlotInventory open = player.open;
        if (open == null) {
            print(player.getName() + " has no inventory open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(player, open, slot);
        callEvent(event);
        if (!event.isCancelled() && slot >= 0 && slot < open.slots.length && open.slots[slot] != null) {
            print(player.getName() + " took " + describe(open.slots[slot]));
            open.slots[slot] = null;
        }
    }

    void show(SlotInventory inventory) {
        for (int i = 0; i < inventory.slots.length; i++) {
            if (inventory.slots[i] != null) print("  " + i + ": " + describe(inventory.slots[i]));
        }
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String text = item.getType() + " x" + item.getAmount();
        String name = meta.getDisplayName() == null ? "" : strip(meta.getDisplayName());
        if (!name.isEmpty()) text += " \"" + name + "\"";
        if (meta.getLore() != null) text += " [" + strip(String.join(" | ", meta.getLore())) + "]";
        return text;
    }

    static String strip(String text) {
        return text.replaceAll("\u00a7.", "");
    }

    // ─── Server ─────────────────────────────────────────────────────────────

    public PluginManager getPluginManager() {
        return this;
    }

    /**
     * The owner argument is ignored here. In Bukkit the inventory keeps it and returns it from
     * getHolder.
     */
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new SlotInventory(size, title);
    }

    public Player getPlayerExact(String name) {
        StandinPlayer player = players.get(name.toLowerCase());
        return player != null && player.online ? player : null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        return players.getOrDefault(name.toLowerCase(), new StandinPlayer(this, name));
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    // ─── PluginManager ──────────────────────────────────────────────────────

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here. Bukkit also registers the listener class's own
        // non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    public void callEvent(Event event) {
        // Handlers run in the order they were registered. Unlike Bukkit, the handler's priority
        // and ignoreCancelled settings are not read, so a handler still runs after an earlier one
        // has cancelled the event.
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (!handler.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getValue().invoke(handler.getKey(), event);
            } catch (ReflectiveOperationException e) {
                print("Could not pass " + event.getClass().getSimpleName() + " to " + pluginName);
                (e.getCause() != null ? e.getCause() : e).printStackTrace(out);
            }
        }
    }

    /** A mob that deals the last blow: only its name is read. */
    private record Mob(String name) implements Entity {
        public String getName()                         { return name; }
        public UUID getUniqueId()                       { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }
        public EntityDamageEvent getLastDamageCause()   { return null; }
        public void sendMessage(String message)         { }
        public boolean hasPermission(String permission) { return false; }
    }
}
