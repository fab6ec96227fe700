// Stand-in server, the host program: loads plugins/*.jar, ticks 20 times a second and plays console actions read from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class Server {
    /**
     * Keyed by exact name, so Bukkit.getPlayer and the host find a player only by the exact,
     * case-sensitive name, unlike Bukkit, whose getPlayer also matches a name prefix regardless of
     * case.
     */
    final Map<String, Player> players = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Set<String> operators = new HashSet<>();
    private final CommandSender console = new CommandSender("CONSOLE", true);

    /**
     * Each new Server replaces the one that Bukkit's static calls use, so a later Server, as a
     * test restart builds, takes over; the real Bukkit.setServer refuses to set a second server.
     */
    public Server() { Bukkit.server = this; }

    public PluginManager getPluginManager() { return pluginManager; }

    /** Loads a plug-in jar (or classes folder) by its plugin.yml and enables it, with pluginsFolder/NAME as its data folder. */
    public void load(File source, File pluginsFolder) throws IOException, ReflectiveOperationException {
        JavaPlugin plugin = JavaPluginLoader.load(source, pluginsFolder);
        plugins.add(plugin);
        // Only onEnable is called, unlike the real server, which calls onLoad first.
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server();
        File pluginsFolder = new File(args.length > 0 ? args[0] : ".", "plugins");
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) for (File jar : jars) server.load(jar, pluginsFolder);
        System.out.println("Ready: one action a line (join NAME, op NAME, NAME /redeempoint, NAME look, wait SECONDS, stop)");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException e) {
                System.out.println("Error: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (boolean running = true; running; ) {
            try {
                String line = lines.poll();
                if (line == null) server.run(1);
                else running = server.handle(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e + (e.getCause() == null ? "" : " caused by " + e.getCause()));
            }
        }
        System.exit(0);
    }

    /** Handles one console action; returns false once the server has stopped. */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "":
                return true;
            case "stop":
                for (JavaPlugin plugin : plugins) plugin.onDisable();
                return false;
            case "wait":
                run(Math.round(Double.parseDouble(words[1]) * 20));
                return true;
            case "join":
                Player joined = new Player(words[1]);
                joined.setOp(operators.contains(words[1]));
                players.put(words[1], joined);
                pluginManager.callEvent(new PlayerJoinEvent(joined));
                System.out.println(words[1] + " joined");
                return true;
            case "op":
                operators.add(words[1]);
                if (players.containsKey(words[1])) players.get(words[1]).setOp(true);
                System.out.println(words[1] + " is now an operator");
                return true;
            default:
        }
        if (words[0].startsWith("/")) {
            dispatch(console, line.trim().substring(1));
            return true;
        }
        Player player = players.get(words[0]);
        if (player == null) {
            System.out.println(words[0] + " is not online");
            return true;
        }
        String name = player.getName();
        String action = words.length > 1 ? words[1] : "";
        if (action.startsWith("/")) {
            dispatch(player, line.trim().substring(name.length()).trim().substring(1));
        } else if (action.equals("quit")) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            players.remove(name);
            System.out.println(name + " left");
        } else if (action.equals("tab")) {
            tab(player, line.split(" ", 3)[2]);
        } else if (action.equals("hold")) {
            ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase()));
            if (words.length > 3) item.setAmount(Integer.parseInt(words[3]));
            player.getInventory().setItemInMainHand(item);
        } else if (action.equals("use")) {
            pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItem(0)));
        } else if (action.equals("click")) {
            click(player, Integer.parseInt(words[2]), ClickType.valueOf(words[3].toUpperCase()));
        } else if (action.equals("fly")) {
            if (!player.getAllowFlight()) {
                System.out.println(name + " is not allowed to fly");
            } else {
                player.setFlying(!player.isFlying());
                System.out.println(name + (player.isFlying() ? " is flying" : " stopped flying"));
            }
        } else if (action.equals("fall")) {
            EntityDamageEvent fall = new EntityDamageEvent(player, EntityDamageEvent.DamageCause.FALL);
            pluginManager.callEvent(fall);
            System.out.println(name + (fall.isCancelled() ? " took no fall damage" : " took fall damage"));
        } else if (action.equals("look")) {
            look(player);
        } else {
            System.out.println("Unknown action: " + line);
        }
        return true;
    }

    private void run(long ticks) {
        for (long i = 0; i < ticks; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            scheduler.tick();
        }
    }

    private JavaPlugin owner(String label) {
        for (JavaPlugin plugin : plugins) if (plugin.getCommand(label) != null) return plugin;
        return null;
    }

    private void dispatch(CommandSender sender, String typed) {
        String[] words = typed.trim().split("\\s+");
        String label = words[0].toLowerCase();
        JavaPlugin plugin = owner(label);
        if (plugin == null) System.out.println("Unknown command: /" + label);
        else plugin.onCommand(sender, plugin.getCommand(label), label, Arrays.copyOfRange(words, 1, words.length));
    }

    private void tab(Player player, String typed) {
        String[] words = typed.split(" ", -1);
        String label = words[0].substring(1).toLowerCase();
        JavaPlugin plugin = owner(label);
        Command command = plugin == null ? null : plugin.getCommand(label);
        List<String> offers = command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(player, command, label, Arrays.copyOfRange(words, 1, words.length));
        System.out.println("tab: " + String.join(" ", offers));
    }

    private void click(Player player, int rawSlot, ClickType click) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(player, view, rawSlot, click);
        ItemStack item = event.getCurrentItem();
        pluginManager.callEvent(event);
        // An uncancelled click on a top slot moves the item straight into the player's inventory
        // and prints "took", unlike the real server, which picks the item up onto the cursor;
        // clicks on bottom slots move nothing here.
        if (!event.isCancelled() && item != null && rawSlot < view.getTopInventory().getSize()) {
            view.getTopInventory().setItem(rawSlot, null);
            player.getInventory().addItem(item);
            System.out.println(player.getName() + " took " + describe(item));
        }
    }

    private void look(Player player) {
        InventoryView view = player.getOpenInventory();
        System.out.println(player.getName() + " sees: " + ChatColor.stripColor(view.getTitle()));
        list(view.getTopInventory());
        System.out.println(player.getName() + "'s inventory:");
        list(player.getInventory());
        System.out.println("flight allowed: " + player.getAllowFlight() + ", flying: " + player.isFlying());
    }

    private static void list(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) != null) System.out.println("  " + i + ": " + describe(inventory.getItem(i)));
        }
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return item.getType() + " x" + item.getAmount()
                + (meta.hasDisplayName() ? " \"" + ChatColor.stripColor(meta.getDisplayName()) + "\"" : "")
                + (meta.hasLore() ? " [" + ChatColor.stripColor(String.join(" | ", meta.getLore())) + "]" : "");
    }
}
