/*
 * Turns online playtime into redeem points, lets players spend a point in a chest menu to draw a
 * random item from a shared prize pool, and sells timed flight through paper vouchers. Two
 * one-second repeating tasks started in onEnable drive it: one credits a point per hour of
 * accumulated play and drains flight time, the other redraws the menu's status emerald. Playtime
 * is kept as a banked total plus the start of the current session, so updateAccruedProgress must
 * fold the live session in before saving on quit or disable. Points, banked progress, flight time
 * and the pool persist in the plugin config through loadData and saveData, while the flight
 * toggles and fall-damage grace set exist only in memory.
 */
package com.yourname.redeempoints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registered on itself as the event listener and as the tab completer for all three commands, so
 * one instance owns every map below.
 */
public class RedeemPointsPlugin extends JavaPlugin implements Listener, TabCompleter {

    /**
     * Point balance per player; a missing entry counts as 0 everywhere it is read.
     */
    private Map<UUID, Integer> playerPoints = new HashMap<>();
    /**
     * Playtime in milliseconds banked from earlier sessions and not yet turned into a point; the
     * live total adds the time since sessionStartTime.
     */
    private Map<UUID, Long> accruedProgress = new HashMap<>();
    /**
     * Wall-clock start of the stretch still being counted; reset on join, at each hourly milestone
     * and whenever progress is folded or wiped.
     */
    private Map<UUID, Long> sessionStartTime = new HashMap<>();
    /**
     * Balance is drained only while normal /fly is on and the player is actually airborne;
     * vouchers add to it.
     */
    private Map<UUID, Long> playerFlyTime = new HashMap<>(); // Flight time storage: milliseconds
    /**
     * Items drawn by rolls and listed in the pool pages; loadData replaces the whole list object
     * when the config holds one.
     */
    private List<ItemStack> prizePool = new ArrayList<>();

    // Quản lý trạng thái bay
    private Set<UUID> flyEnabled = new HashSet<>();   // Người chơi đang bật /fly bình thường
    /**
     * OP flight takes precedence: the ticker never drains these players and /fly refuses to act
     * while they are in this set.
     */
    private Set<UUID> opFlyEnabled = new HashSet<>(); // Người chơi đang bật /flyop (Vĩnh viễn)
    /**
     * One-shot protection: the first fall event for a player in this set is cancelled and the
     * entry removed.
     */
    private Set<UUID> fallDamageGrace = new HashSet<>(); // Chặn dame té sau khi tắt bay hoặc cạn time

    /**
     * Menus are recognised only by their title, so this text must match between createInventory
     * and the click and refresh checks.
     */
    private final String MAIN_GUI_NAME = ChatColor.GOLD + "Redeem Points - Roll Dice";
    /**
     * The page title is this prefix followed by the 1-based page number, which the click handler
     * strips and parses back.
     */
    private final String PRIZE_GUI_PREFIX = ChatColor.DARK_AQUA + "Price Pool - Page ";
    /**
     * 60 × 60 × 1000 = 3,600,000 ms of playtime per earned point.
     */
    private final long ONE_HOUR_MS = 60 * 60 * 1000L;
    /**
     * The lore is part of a fly voucher's identity; changing it means vouchers made with the old
     * text no longer pass isFlyVoucher.
     */
    private final String FLY_VOUCHER_LORE = ChatColor.GRAY + "Hold in hand & Right-Click to claim!";

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists yet, so stored data is never overwritten
        // here.
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        // These commands must be declared in plugin.yml, otherwise getCommand returns null and
        // enabling fails here.
        getCommand("redeempoint").setTabCompleter(this);
        getCommand("fly").setTabCompleter(this);
        getCommand("flyop").setTabCompleter(this);

        // Loaded before the tickers start so the first tick sees stored balances and progress.
        loadData();

        // Players already online when the plugin enables get no join event; without a stamp here
        // their session would count as zero.
        for (Player p : Bukkit.getOnlinePlayers()) {
            sessionStartTime.put(p.getUniqueId(), System.currentTimeMillis());
        }

        startGlobalTickers();

        getLogger().info("RedeemPoints Plugin Loaded - Flight System Active!");
    }

    @Override
    public void onDisable() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Folds each live session into accruedProgress so the saved value includes time played
            // since the last milestone.
            updateAccruedProgress(p);
        }
        saveData();
    }

    /**
     * Both tasks run on the main server thread every 20 ticks after a one-second delay, so they
     * can touch the maps and players without locking.
     */
    private void startGlobalTickers() {
        // Chạy mỗi 1 giây (20 ticks) để quản lý logic bay và mốc 1 giờ
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                UUID uuid = player.getUniqueId();

                // 1. Quản lý cộng điểm mốc 1 giờ
                long totalProgress = getLiveProgress(player);
                // Example: banked 3,590,000 ms plus a 15,000 ms session gives 3,605,000, so one
                // point is added, 5,000 ms is carried over and the session restarts. At most one
                // point is awarded per tick; any larger surplus is paid out on the following
                // ticks.
                if (totalProgress >= ONE_HOUR_MS) {
                    playerPoints.put(uuid, playerPoints.getOrDefault(uuid, 0) + 1);
                    accruedProgress.put(uuid, totalProgress - ONE_HOUR_MS);
                    // The elapsed session is now inside accruedProgress, so restarting the stamp
                    // keeps it from being counted twice.
                    sessionStartTime.put(uuid, System.currentTimeMillis());
                    player.sendMessage(ChatColor.GREEN + "Playtime Milestone! +1 Redeem Point added.");
                }

                // 2. Quản lý thời gian bay bị trừ lũy tiến (chỉ khi dùng /fly thường)
                if (!opFlyEnabled.contains(uuid) && flyEnabled.contains(uuid) && player.isFlying()) {
                    long currentFlyTime = playerFlyTime.getOrDefault(uuid, 0L);
                    currentFlyTime -= 1000L; // Trừ đúng 1 giây (1000ms) mỗi giây tồn tại

                    // Clamped so a balance below one second still reaches exactly 0 and triggers
                    // the grounding branch.
                    if (currentFlyTime < 0) currentFlyTime = 0;
                    playerFlyTime.put(uuid, currentFlyTime);

                    // 3. Cảnh báo hết giờ (Notify khi còn 1 phút, 30s, 10s, và 5 giây cuối)
                    if (currentFlyTime == 60000L) {
                        player.sendMessage(ChatColor.RED + "Flight time: 1 minute remaining!");
                    } else if (currentFlyTime == 30000L) {
                        player.sendMessage(ChatColor.RED + "Flight time: 30 seconds remaining!");
                    } else if (currentFlyTime == 10000L) {
                        player.sendMessage(ChatColor.RED + "Flight time: 10 seconds remaining!");
                    } else if (currentFlyTime <= 5000L && currentFlyTime > 0L) {
                        player.sendMessage(ChatColor.RED + "Flight time: " + (currentFlyTime / 1000L) + " seconds!");
                    } else if (currentFlyTime == 0L) {
                        player.sendMessage(ChatColor.DARK_RED + "Flight time depleted! You are falling.");
                        // Grounds the player and clears normal flight, adding grace so the fall
                        // that follows deals no damage.
                        player.setFlying(false);
                        player.setAllowFlight(false);
                        flyEnabled.remove(uuid);
                        fallDamageGrace.add(uuid); // Chặn dame té
                    }
                }
            }
        }, 20L, 20L);

        // Tự động refresh GUI Chính mỗi 1 giây
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Redraws the emerald every second so the countdown to the next point and the fly
            // balance tick visibly while the menu is open.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getOpenInventory().getTitle().equals(MAIN_GUI_NAME)) {
                    updateMainGUIItem(player);
                }
            }
        }, 20L, 20L);
    }

    private long getLiveProgress(Player player) {
        UUID uuid = player.getUniqueId();
        // A player without a start stamp gets the current time as default, giving a session of 0
        // rather than a huge value.
        long session = System.currentTimeMillis() - sessionStartTime.getOrDefault(uuid, System.currentTimeMillis());
        return accruedProgress.getOrDefault(uuid, 0L) + session;
    }

    private void updateAccruedProgress(Player player) {
        // Moves the live session into the banked total and restarts the stamp; the live total is
        // unchanged by this, only its split.
        accruedProgress.put(player.getUniqueId(), getLiveProgress(player));
        sessionStartTime.put(player.getUniqueId(), System.currentTimeMillis());
    }

    // Helper định dạng thời gian bay dạng "1h 2m 3s", "2m 3s" hoặc "3s"
    private String formatFlyTime(long ms) {
        // Example: 3,723,000 ms gives 3723 s, that is 1h 2m 3s; 90,000 ms gives "1m 30s"; leftover
        // milliseconds are truncated and 0 gives "0s".
        long totalSecs = ms / 1000;
        long hours = totalSecs / 3600;
        long mins = (totalSecs % 3600) / 60;
        long secs = totalSecs % 60;

        if (hours > 0) {
            return String.format("%dh %dm %ds", hours, mins, secs);
        } else if (mins > 0) {
            return String.format("%dm %ds", mins, secs);
        } else {
            return String.format("%ds", secs);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("fly")) {
            if (!(sender instanceof Player)) return true;
            Player p = (Player) sender;
            UUID uuid = p.getUniqueId();

            // OP flight must be turned off first, which keeps the two modes from both managing
            // allowFlight.
            if (opFlyEnabled.contains(uuid)) {
                p.sendMessage(ChatColor.YELLOW + "You are currently in OP Infinite Flight. Use /flyop to disable it first.");
                return true;
            }

            // Disabling always grants grace so the landing after switching off mid-air deals no
            // damage.
            if (flyEnabled.contains(uuid)) {
                // Tắt bay bình thường
                flyEnabled.remove(uuid);
                p.setAllowFlight(false);
                p.setFlying(false);
                fallDamageGrace.add(uuid); // Chặn dame té ở lần tiếp đất kế tiếp
                p.sendMessage(ChatColor.YELLOW + "Flight mode disabled. You will not take fall damage on your next landing.");
            } else {
                // Bật bay bình thường (kiểm tra thời gian trước)
                long available = playerFlyTime.getOrDefault(uuid, 0L);
                // Enabling only allows flight; the balance starts draining once the player
                // actually takes off.
                if (available > 0) {
                    flyEnabled.add(uuid);
                    p.setAllowFlight(true);
                    p.sendMessage(ChatColor.GREEN + "Flight mode enabled! " + ChatColor.WHITE + "Remaining time: " + formatFlyTime(available));
                } else {
                    p.sendMessage(ChatColor.RED + "You have no flight time left! Try your luck in the Redeem Price Pool.");
                }
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("flyop")) {
            if (!(sender instanceof Player)) return true;
            Player p = (Player) sender;

            // Non-operators are refused here rather than through a permission node.
            if (!p.isOp()) {
                p.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }

            UUID uuid = p.getUniqueId();
            if (opFlyEnabled.contains(uuid)) {
                opFlyEnabled.remove(uuid);
                p.sendMessage(ChatColor.YELLOW + "OP Infinite Flight disabled.");

                // Returns to normal flight only if /fly was still on and time remains; otherwise
                // the player is grounded with fall-damage grace.
                if (flyEnabled.contains(uuid) && playerFlyTime.getOrDefault(uuid, 0L) > 0) {
                    p.setAllowFlight(true);
                    p.sendMessage(ChatColor.GREEN + "Normal flight mode resumed.");
                } else {
                    p.setAllowFlight(false);
                    p.setFlying(false);
                    fallDamageGrace.add(uuid);
                }
            } else {
                // flyEnabled is left as it was, so a previous /fly state can resume when OP flight
                // is turned off.
                opFlyEnabled.add(uuid);
                p.setAllowFlight(true);
                p.sendMessage(ChatColor.GREEN + "OP Infinite Flight enabled! Your time will not deplete.");
            }
            return true;
        }

        if (!command.getName().equalsIgnoreCase("redeempoint")) return false;

        if (args.length == 0) {
            // With no arguments a player gets the menu; the console gets nothing.
            if (sender instanceof Player) openRedeemGUI((Player) sender);
            return true;
        }

        String sub = args[0].toLowerCase();
        if (sub.equals("help")) { sendHelp(sender); return true; }

        // Operator subcommands requested by non-operators skip every branch and end at the final
        // return true without a message.
        if (sub.equals("give") && sender.isOp()) {
            if (args.length < 3) { sender.sendMessage(ChatColor.RED + "Usage: /redeempoint give <player> <amount>"); return true; }
            Player target = Bukkit.getPlayer(args[1]);
            // An unknown or offline name does nothing and sends no message.
            if (target != null) {
                // Up to nine digits with an optional minus sign always fits in an int, so parseInt
                // below cannot throw; negative amounts subtract points.
                if (!args[2].matches("-?\\d{1,9}")) { sender.sendMessage(ChatColor.RED + "Usage: /redeempoint give <player> <amount>"); return true; }
                playerPoints.put(target.getUniqueId(), playerPoints.getOrDefault(target.getUniqueId(), 0) + Integer.parseInt(args[2]));
                sender.sendMessage(ChatColor.GREEN + "Gave " + args[2] + " points to " + target.getName() + ".");
            }
            return true;
        }

        if (sub.equals("pricepool") && sender.isOp()) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                ItemStack item = p.getInventory().getItemInMainHand();
                // A clone of the held stack goes into the pool, the hand is emptied and the pool
                // is saved right away.
                if (item.getType() != Material.AIR) {
                    prizePool.add(item.clone());
                    p.getInventory().setItemInMainHand(null);
                    saveData();
                    p.sendMessage(ChatColor.GREEN + "Item added to pool.");
                }
            }
            return true;
        }

        if (sub.equals("reload") && sender.isOp()) {
            // Wipes balances, progress and fly time and grounds everyone outside OP flight, but
            // leaves opFlyEnabled and fallDamageGrace untouched.
            playerPoints.clear(); accruedProgress.clear();
            playerFlyTime.clear(); flyEnabled.clear();

            prizePool.clear();
            // Same default pool as loadData builds for a fresh config.
            prizePool.add(createPointVoucher(1)); prizePool.add(createPointVoucher(5)); prizePool.add(createPointVoucher(10));
            prizePool.add(createFlyVoucher("Fly for 30mins"));
            prizePool.add(createFlyVoucher("Fly for 1hour"));
            prizePool.add(createFlyVoucher("Fly for 5hours"));
            prizePool.add(createFlyVoucher("Fly for 10hours"));

            for (Player p : Bukkit.getOnlinePlayers()) {
                // Banked progress was cleared, so each online player's counting restarts from now.
                sessionStartTime.put(p.getUniqueId(), System.currentTimeMillis());
                if (!opFlyEnabled.contains(p.getUniqueId())) {
                    p.setAllowFlight(false);
                    p.setFlying(false);
                }
            }
            saveData();
            sender.sendMessage(ChatColor.GREEN + "Plugin reloaded! Points/Timers wiped, price pool reset with default flight vouchers.");
            return true;
        }

        if (sub.equals("reset") && sender.isOp()) {
            // Without a player name every balance is wiped; unlike reload, the prize pool is kept.
            if (args.length == 1) {
                playerPoints.clear(); accruedProgress.clear();
                playerFlyTime.clear(); flyEnabled.clear();

                for (Player p : Bukkit.getOnlinePlayers()) {
                    sessionStartTime.put(p.getUniqueId(), System.currentTimeMillis());
                    if (!opFlyEnabled.contains(p.getUniqueId())) {
                        p.setAllowFlight(false);
                        p.setFlying(false);
                    }
                }
                saveData();
                sender.sendMessage(ChatColor.GREEN + "All players' points, timers, and flight times have been reset.");
            } else {
                Player target = Bukkit.getPlayer(args[1]);
                if (target != null) {
                    UUID tId = target.getUniqueId();
                    playerPoints.remove(tId); accruedProgress.remove(tId);
                    playerFlyTime.remove(tId); flyEnabled.remove(tId);
                    // Only this player's entries are removed and their session restarts; other
                    // players are untouched.
                    sessionStartTime.put(tId, System.currentTimeMillis());

                    if (!opFlyEnabled.contains(tId)) {
                        target.setAllowFlight(false);
                        target.setFlying(false);
                    }
                    saveData();
                    sender.sendMessage(ChatColor.GREEN + target.getName() + "'s points, timer, and flight time reset.");
                }
            }
            return true;
        }
        // Unknown or unauthorised subcommands still return true, so the server prints no usage
        // text.
        return true;
    }

    // --- LẮNG NGHE CHUỘT PHẢI ĐỂ CLAIM VOUCHER BAY ---
    @EventHandler
    public void onVoucherRedeem(PlayerInteractEvent event) {
        if (event.getAction() == Action.RIGHT_CLICK_AIR ||
                event.getAction() == Action.RIGHT_CLICK_BLOCK) {

            ItemStack item = event.getItem();
            // Only paper carrying the fly-voucher name colour and exact lore qualifies; point
            // vouchers have no lore and never match.
            if (item != null && item.getType() == Material.PAPER && item.hasItemMeta() && isFlyVoucher(item.getItemMeta())) {
                String name = ChatColor.stripColor(item.getItemMeta().getDisplayName());
                Player p = event.getPlayer();

                long addMs = 0;
                // The stripped display name picks the amount, e.g. "Fly for 30mins" adds 30 × 60 ×
                // 1000 = 1,800,000 ms.
                if (name.equals("Fly for 30mins")) addMs = 30 * 60 * 1000L;
                else if (name.equals("Fly for 1hour")) addMs = 60 * 60 * 1000L;
                else if (name.equals("Fly for 5hours")) addMs = 5 * 60 * 60 * 1000L;
                else if (name.equals("Fly for 10hours")) addMs = 10 * 60 * 60 * 1000L;

                // A voucher with an unrecognised name is neither consumed nor cancelled, so the
                // click proceeds as usual.
                if (addMs > 0) {
                    event.setCancelled(true); // Ngăn việc đặt Paper lên block
                    item.setAmount(item.getAmount() - 1); // Trừ 1 voucher trong tay

                    // Time is added to any remaining balance, so claims stack.
                    long current = playerFlyTime.getOrDefault(p.getUniqueId(), 0L);
                    playerFlyTime.put(p.getUniqueId(), current + addMs);

                    // Example: a five-hour voucher reports 18,000,000 / 60,000 = 300 minutes.
                    p.sendMessage(ChatColor.GREEN + "Added " + (addMs / 60000L) + " minutes to your flight time! " +
                            ChatColor.AQUA + "Total: " + formatFlyTime(current + addMs));
                }
            }
        }
    }

    private boolean isFlyVoucher(ItemMeta meta) {
        // Requires a name starting with the aqua colour code and a lore of exactly the one voucher
        // line.
        return meta.hasDisplayName()
                && meta.getDisplayName().startsWith(ChatColor.AQUA.toString())
                && meta.hasLore()
                && Collections.singletonList(FLY_VOUCHER_LORE).equals(meta.getLore());
    }

    // --- XÓA SÁT THƯƠNG RƠI ---
    @EventHandler
    public void onFallDamage(EntityDamageEvent event) {
        // Only fall damage to players is considered; other causes pass through unchanged.
        if (event.getEntity() instanceof Player && event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            Player p = (Player) event.getEntity();
            UUID uuid = p.getUniqueId();

            // During active flight every fall is cancelled and any pending grace is left in place
            // for later.
            if (flyEnabled.contains(uuid) || opFlyEnabled.contains(uuid)) {
                event.setCancelled(true);
                return;
            }

            // Grace is spent by the first fall event, whatever its height.
            if (fallDamageGrace.contains(uuid)) {
                event.setCancelled(true);
                fallDamageGrace.remove(uuid);
            }
        }
    }

    /**
     * Rebuilds the emerald in slot 13, the centre of the 27-slot menu, with fresh values each
     * call.
     */
    private void updateMainGUIItem(Player player) {
        Inventory gui = player.getOpenInventory().getTopInventory();
        // The title check keeps the item out of whatever other inventory the player may have open
        // by the time this runs.
        if (!player.getOpenInventory().getTitle().equals(MAIN_GUI_NAME)) return;
        int pts = playerPoints.getOrDefault(player.getUniqueId(), 0);
        long prog = getLiveProgress(player);
        // Example: progress 2,100,000 ms leaves 1,500,000 ms, shown as "25min 00sec"; clamped to 0
        // in case progress passed the hour before the ticker paid it.
        long rem = ONE_HOUR_MS - prog;
        if (rem < 0) rem = 0;

        long flyMs = playerFlyTime.getOrDefault(player.getUniqueId(), 0L);

        ItemStack em = new ItemStack(Material.EMERALD);
        ItemMeta meta = em.getItemMeta();
        meta.setDisplayName(ChatColor.GREEN + "" + ChatColor.BOLD + "Roll the Dice!");
        meta.setLore(Arrays.asList(
                ChatColor.YELLOW + "Points: " + ChatColor.WHITE + pts,
                ChatColor.YELLOW + "Next Point In: " + ChatColor.AQUA + String.format("%02dmin %02dsec", (rem / 1000 / 60), ((rem / 1000) % 60)),
                ChatColor.LIGHT_PURPLE + "Saved Fly Time: " + ChatColor.WHITE + formatFlyTime(flyMs),
                "", ChatColor.WHITE + "Left-Click: " + ChatColor.GRAY + "Roll (Cost 1)",
                ChatColor.WHITE + "Right-Click: " + ChatColor.GRAY + "View Pool"
        ));
        em.setItemMeta(meta);
        gui.setItem(13, em);
    }

    /**
     * The point is spent before the draw, so every roll costs exactly one point whatever it
     * yields.
     */
    private void handleRoll(Player player) {
        int pts = playerPoints.getOrDefault(player.getUniqueId(), 0);
        if (pts < 1) { player.sendMessage(ChatColor.RED + "No points!"); return; }
        if (prizePool.isEmpty()) { player.sendMessage(ChatColor.RED + "Pool empty!"); return; }
        playerPoints.put(player.getUniqueId(), pts - 1);
        // Each pool entry has equal chance, regardless of its stack size.
        ItemStack won = prizePool.get(new Random().nextInt(prizePool.size()));

        // Check if won is a Redeem Points voucher
        if (won.getType() == Material.PAPER && won.hasItemMeta() && won.getItemMeta().getDisplayName().contains("Redeem Points")
                && ChatColor.stripColor(won.getItemMeta().getDisplayName()).split(" ")[0].matches("-?\\d{1,9}")) {
            // Reads the leading number of the stripped name, as in "10 Redeem Points" giving 10.
            // This follows the format used by createPointVoucher; a name without it is a plain prize.
            int wonPts = Integer.parseInt(ChatColor.stripColor(won.getItemMeta().getDisplayName()).split(" ")[0]);
            // Point prizes go straight to the balance instead of the inventory.
            playerPoints.put(player.getUniqueId(), playerPoints.getOrDefault(player.getUniqueId(), 0) + wonPts);
            player.sendMessage(ChatColor.GOLD + "You won " + wonPts + " points back!");
        } else {
            // A clone is handed out so the pool entry itself is never given away or changed.
            player.getInventory().addItem(won.clone());
            player.sendMessage(ChatColor.GOLD + "You won a reward!");
        }
        updateMainGUIItem(player);
    }

    private void sendHelp(CommandSender s) {
        s.sendMessage(ChatColor.GOLD + "--- RedeemPoints Help ---");
        s.sendMessage(ChatColor.YELLOW + "/redeempoint " + ChatColor.WHITE + "- Open GUI");
        s.sendMessage(ChatColor.YELLOW + "/fly " + ChatColor.WHITE + "- Toggle your earned flight mode");
        // Admin lines are shown only to operators, matching the checks on those subcommands.
        if (s.isOp()) {
            s.sendMessage(ChatColor.RED + "[Admin] " + ChatColor.YELLOW + "/redeempoint give <p> <a> " + ChatColor.WHITE + "- Give points");
            s.sendMessage(ChatColor.RED + "[Admin] " + ChatColor.YELLOW + "/redeempoint pricepool " + ChatColor.WHITE + "- Add item in hand");
            s.sendMessage(ChatColor.RED + "[Admin] " + ChatColor.YELLOW + "/redeempoint reset [p] " + ChatColor.WHITE + "- Reset timers/points/fly");
            s.sendMessage(ChatColor.RED + "[Admin] " + ChatColor.YELLOW + "/redeempoint reload " + ChatColor.WHITE + "- Hard wipe & reset pool");
            s.sendMessage(ChatColor.RED + "[Admin] " + ChatColor.YELLOW + "/flyop " + ChatColor.WHITE + "- Infinite Flight");
        }
    }

    private void openRedeemGUI(Player player) {
        Inventory gui = Bukkit.createInventory(null, 27, MAIN_GUI_NAME);
        // The inventory must be open before updateMainGUIItem runs, since it reads the open view's
        // title and top inventory.
        player.openInventory(gui); updateMainGUIItem(player);
    }

    private void openPricePoolGUI(Player p, int pg) {
        // Six rows: slots 0 to 44 hold prizes and the bottom row carries Previous at 45, Back at
        // 49 and Next at 53.
        Inventory gui = Bukkit.createInventory(null, 54, PRIZE_GUI_PREFIX + (pg + 1));
        // Example: page index 1 shows pool entries 45 through 89, or fewer if the pool ends
        // sooner.
        int start = pg * 45; int end = Math.min(start + 45, prizePool.size());
        for (int i = start; i < end; i++) gui.addItem(prizePool.get(i));
        if (pg > 0) gui.setItem(45, createBtn(Material.ARROW, "Previous"));
        // Next appears only when entries remain beyond this page.
        if (prizePool.size() > end) gui.setItem(53, createBtn(Material.ARROW, "Next"));
        gui.setItem(49, createBtn(Material.BARRIER, "Back"));
        p.openInventory(gui);
    }

    private ItemStack createBtn(Material material, String name) {
        ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.YELLOW + name); item.setItemMeta(meta); return item;
    }

    private ItemStack createPointVoucher(int amount) {
        ItemStack item = new ItemStack(Material.PAPER); ItemMeta meta = item.getItemMeta();
        // The leading number in this name is what handleRoll parses back as the points won.
        meta.setDisplayName(ChatColor.AQUA + "" + amount + " Redeem Points");
        item.setItemMeta(meta); return item;
    }

    // Voucher có lore hướng dẫn click chuột phải để claim tự động
    private ItemStack createFlyVoucher(String name) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + name);
        // Shares its lore with isFlyVoucher, which is what lets the right-click handler recognise
        // the item.
        meta.setLore(Collections.singletonList(FLY_VOUCHER_LORE));
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Menus are matched by view title, so all clicks are cancelled while one is open,
        // including in the player's own inventory.
        String t = e.getView().getTitle();
        if (t.equals(MAIN_GUI_NAME)) {
            e.setCancelled(true);
            // Raw slot 13 is the menu's centre; the player's own inventory uses other raw numbers,
            // so clicks there do nothing.
            if (e.getRawSlot() == 13) {
                Player p = (Player) e.getWhoClicked();
                // Left-click rolls, right-click opens the first pool page; other click types are
                // ignored.
                if (e.getClick() == ClickType.LEFT) handleRoll(p); else if (e.getClick() == ClickType.RIGHT) openPricePoolGUI(p, 0);
            }
        } else if (t.startsWith(PRIZE_GUI_PREFIX)) {
            e.setCancelled(true);
            // Turns the 1-based page number in the title back into a 0-based index.
            int pg = Integer.parseInt(t.replace(PRIZE_GUI_PREFIX, "")) - 1;
            // Requiring an item in the slot limits paging to slots where a navigation arrow was
            // placed.
            if (e.getSlot() == 45 && e.getCurrentItem() != null) openPricePoolGUI((Player) e.getWhoClicked(), pg - 1);
            else if (e.getSlot() == 53 && e.getCurrentItem() != null) openPricePoolGUI((Player) e.getWhoClicked(), pg + 1);
            else if (e.getSlot() == 49) openRedeemGUI((Player) e.getWhoClicked());
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument of /redeempoint is completed; admin words are offered to
        // operators alone.
        if (command.getName().equalsIgnoreCase("redeempoint") && args.length == 1) {
            List<String> list = new ArrayList<>(Collections.singletonList("help"));
            if (sender.isOp()) list.addAll(Arrays.asList("give", "pricepool", "reset", "reload"));
            return list.stream().filter(i -> i.toLowerCase().startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        // An empty list, rather than null, gives no suggestions instead of the server's default
        // player names.
        return new ArrayList<>();
    }

    /**
     * Starts counting playtime from the moment the player joins.
     */
    @EventHandler public void onJoin(PlayerJoinEvent e) { sessionStartTime.put(e.getPlayer().getUniqueId(), System.currentTimeMillis()); }
    @EventHandler public void onQuit(PlayerQuitEvent e) {
        // Progress is folded in before saving so the session just ended is kept; flight flags are
        // dropped, so players rejoin with flight off, while fall-damage grace stays.
        updateAccruedProgress(e.getPlayer()); saveData();
        UUID id = e.getPlayer().getUniqueId();
        sessionStartTime.remove(id);
        flyEnabled.remove(id);
        opFlyEnabled.remove(id);
    }

    private void loadData() {
        // Keys are player UUID strings; a key that is not a valid UUID makes UUID.fromString
        // throw.
        if (getConfig().contains("points")) for (String k : getConfig().getConfigurationSection("points").getKeys(false)) playerPoints.put(UUID.fromString(k), getConfig().getInt("points." + k));
        if (getConfig().contains("progress")) for (String k : getConfig().getConfigurationSection("progress").getKeys(false)) accruedProgress.put(UUID.fromString(k), getConfig().getLong("progress." + k));
        if (getConfig().contains("flytime")) for (String k : getConfig().getConfigurationSection("flytime").getKeys(false)) playerFlyTime.put(UUID.fromString(k), getConfig().getLong("flytime." + k));

        if (getConfig().contains("prizepool")) {
            // The stored list replaces the default list entirely.
            prizePool = (List<ItemStack>) getConfig().getList("prizepool");
        } else {
            prizePool.add(createPointVoucher(1)); prizePool.add(createPointVoucher(5)); prizePool.add(createPointVoucher(10));
            prizePool.add(createFlyVoucher("Fly for 30mins"));
            prizePool.add(createFlyVoucher("Fly for 1hour"));
            prizePool.add(createFlyVoucher("Fly for 5hours"));
            prizePool.add(createFlyVoucher("Fly for 10hours"));
        }
    }

    private void saveData() {
        // Sections are cleared first so entries removed by reset do not survive in the saved file.
        getConfig().set("points", null); getConfig().set("progress", null); getConfig().set("flytime", null);
        for (Map.Entry<UUID, Integer> e : playerPoints.entrySet()) getConfig().set("points." + e.getKey(), e.getValue());
        for (Map.Entry<UUID, Long> e : accruedProgress.entrySet()) getConfig().set("progress." + e.getKey(), e.getValue());
        for (Map.Entry<UUID, Long> e : playerFlyTime.entrySet()) getConfig().set("flytime." + e.getKey(), e.getValue());
        // The pool is written as a list of ItemStacks and the file saved in the same call.
        getConfig().set("prizepool", prizePool); saveConfig();
    }
}
