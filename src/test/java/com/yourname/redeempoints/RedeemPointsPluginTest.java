/*
 * Drives the plug-in end to end through the Server host. start writes an optional config.yml into
 * a temporary plugins folder, loads the compiled classes from target/classes and brings Alice and
 * Op online. run then feeds console lines to Server.handle and returns everything those lines
 * printed. Tests assert on substrings of that output, on the config.yml the plug-in saves, and on
 * flight state read through Bukkit.getPlayer. Time passes only through "wait" lines, which sleep
 * in real time, so the timing bounds below leave some slack.
 */
package com.yourname.redeempoints;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the plug-in as the stand-in host does (plugin.yml, onEnable) and plays console actions. */
class RedeemPointsPluginTest {
    /**
     * The same name-based offline id that Player.getUniqueId builds for "Alice", so it matches the
     * keys the plug-in reads and writes in config.yml.
     */
    static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(UTF_8)).toString();

    /**
     * A fresh, empty folder for each test, so a test without a config starts from the plug-in's
     * defaults and nothing carries over between tests.
     */
    @TempDir
    Path plugins;
    /**
     * Kept so that restoreOutput can undo the redirect that start makes.
     */
    private final PrintStream stdout = System.out;
    /**
     * Collects everything printed; run clears it first, so each call returns only the output of
     * its own lines.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /** Writes config.yml (when given), starts the server with Alice and the operator Op online. */
    private void start(String config) throws Exception {
        // Redirected before the server is built, so nothing the plug-in prints reaches the
        // console; the reset in the first run then discards the start-up output.
        System.setOut(new PrintStream(out, true, UTF_8));
        // With null nothing is written, so the plug-in finds either an empty data folder or, on a
        // restart, the config.yml that its previous stop saved.
        if (config != null) {
            Files.createDirectories(plugins.resolve("RedeemPoints"));
            Files.writeString(plugins.resolve("RedeemPoints/config.yml"), config);
        }
        server = new Server();
        server.load(new File("target/classes"), plugins.toFile());
        // Op is made an operator before joining, so Server.handle marks the new Player as op when
        // it joins.
        run("op Op", "join Alice", "join Op");
    }

    private String run(String... lines) {
        out.reset();
        for (String line : lines) server.handle(line);
        return out.toString(UTF_8);
    }

    /**
     * Reads what the plug-in last wrote, so call it after an action that makes it save, such as
     * stop or quit.
     */
    private String saved() throws Exception { return Files.readString(plugins.resolve("RedeemPoints/config.yml")); }

    private static void assertHas(String output, String... parts) {
        // The failure message shows the whole output, so a failing test reveals what was printed
        // instead.
        for (String part : parts) assertTrue(output.contains(part), () -> "no \"" + part + "\" in:\n" + output);
    }

    @AfterEach
    void restoreOutput() { System.setOut(stdout); }

    @Test
    void enableLoadsSavedDataOrTheDefaultPoolAndRestartGetsItBack() throws Exception {
        // Alice starts with 2 points and 90,000 ms of fly time, shown as 1m 30s; a right click on
        // slot 13 opens the prize pool, whose default fills slots 0 to 6.
        start("points: {" + ALICE + ": 2}\nflytime: {" + ALICE + ": 90000}\n");
        String view = run("Alice /redeempoint", "Alice look", "Alice click 13 right", "Alice look");
        assertHas(view, "Points: 2", "Saved Fly Time: 1m 30s", "2: PAPER x1 \"10 Redeem Points\"", "6: PAPER x1 \"Fly for 10hours\"");
        // The two leading spaces match only a listed slot line, so this proves that slot 7 is
        // empty.
        assertFalse(view.contains("  7: "), view);
        // Stop makes the plug-in save, so the file holds 2 + 3 = 5 points and the default pool,
        // and the second start reads both back from it.
        run("/redeempoint give Alice 3", "stop");
        assertHas(saved(), ALICE + ": 5", "Fly for 10hours");
        start(null);
        assertHas(run("Alice /redeempoint", "Alice look"), "Points: 5", "Saved Fly Time: 1m 30s");
    }

    @Test
    void eachFullHourGivesAPointOnTheNextTickAndCarriesTheOvershoot() throws Exception {
        // Progress starts at 3,700,000 ms, which is 100,000 ms past one hour, so the first check
        // within the 22 ticks of wait 1.1 awards one point.
        start("progress: {" + ALICE + ": 3700000}\n");
        assertHas(run("wait 1.1"), "[Alice] Playtime Milestone! +1 Redeem Point added.");
        run("wait 1", "Alice quit");
        // Index 2 is the text after Alice's second id in the file; it is the progress value only
        // while her points entry comes first, as the last assertion checks.
        long carried = Long.parseLong(saved().split(ALICE + ": ")[2].split("\\s")[0]);
        // Expected carry: 3,700,000 − 3,600,000 = 100,000 ms, plus about 2 s of waiting, bounded
        // by 110,000 for slack.
        assertTrue(carried >= 100_000 && carried < 110_000, "carried " + carried);
        assertHas(saved(), "points:\n  " + ALICE + ": 1");
    }

    @Test
    void redeemGuiShowsPointsTimeAndFlyTimeRefreshedEverySecond() throws Exception {
        start(null);
        // Slot 13 is the roll button, whose lore shows the points and the time to the next point;
        // a new player has 0 points and no fly time.
        assertHas(run("Alice /redeempoint", "Alice look"), "sees: Redeem Points - Roll Dice",
                "13: EMERALD x1 \"Roll the Dice!\" [Points: 0 | Next Point In: ", "Saved Fly Time: 0s");
        // The GUI is not reopened, so seeing Points: 4 after 22 ticks shows that the plug-in
        // refreshes it by itself.
        assertHas(run("/redeempoint give Alice 4", "wait 1.1", "Alice look"), "Points: 4");
    }

    @Test
    void rollCostsAPointAndGivesThePrizeWhileNothingLeavesTheGui() throws Exception {
        start("points: {" + ALICE + ": 2}\nprizepool: []\n");
        // With an empty pool the roll only reports that; Op then moves an arrow from his hand into
        // the pool.
        assertHas(run("Alice /redeempoint", "Alice click 13 left"), "[Alice] Pool empty!");
        String rolls = run("Op hold arrow", "Op /redeempoint pricepool", "Alice click 13 left", "Alice click 13 left",
                "Alice click 13 left", "Alice look");
        // Two points pay for two rolls, each giving the only prize, so Alice's inventory lists
        // ARROW x2 and the third roll is refused.
        assertHas(rolls, "You won a reward!", "No points!", "Points: 0", "0: ARROW x2", "13: EMERALD");
        // The host prints "took" for any uncancelled click on a GUI slot, so its absence shows
        // that every click was cancelled.
        assertFalse(rolls.contains("took"), rolls);
    }

    @Test
    void rollingAPointVoucherAddsItsPoints() throws Exception {
        // The only prize is a paper named "5 Redeem Points" with a colour code; one point spent
        // and five back gives 1 − 1 + 5 = 5.
        start("points: {" + ALICE + ": 1}\nprizepool:\n- !!org.bukkit.inventory.ItemStack {type: PAPER, meta: {displayName: \"\u00A7b5 Redeem Points\"}}\n");
        assertHas(run("Alice /redeempoint", "Alice click 13 left", "Alice look"), "You won 5 points back!", "Points: 5");
    }

    @Test
    void poolViewPagesFortyFivePrizesWithPreviousNextAndBack() throws Exception {
        StringBuilder pool = new StringBuilder("prizepool:\n");
        // 46 named papers, P0 to P45, fill one page of 45 and put one prize on a second page.
        for (int i = 0; i < 46; i++) pool.append("- !!org.bukkit.inventory.ItemStack {type: PAPER, meta: {displayName: P").append(i).append("}}\n");
        start(pool.toString());
        String first = run("Alice /redeempoint", "Alice click 13 right", "Alice look");
        assertHas(first, "sees: Price Pool - Page 1", "44: PAPER x1 \"P44\"", "49: BARRIER x1 \"Back\"", "53: ARROW x1 \"Next\"");
        // Page 1 has no Previous button, so slot 45 is empty there.
        assertFalse(first.contains("45: "), first);
        // The click on the empty slot 45 changes nothing; Next then opens page 2 with P45 in slot
        // 0 and no Next button.
        String second = run("Alice click 45 left", "Alice click 53 left", "Alice look");
        assertHas(second, "sees: Price Pool - Page 2", "0: PAPER x1 \"P45\"", "45: ARROW x1 \"Previous\"");
        assertFalse(second.contains("53: "), second);
        assertHas(run("Alice click 45 left", "Alice look"), "sees: Price Pool - Page 1");
        assertHas(run("Alice click 49 left", "Alice look"), "sees: Redeem Points - Roll Dice");
    }

    @Test
    void helpShowsAdminLinesToOperatorsOnly() throws Exception {
        start(null);
        String player = run("Alice /redeempoint help");
        assertHas(player, "[Alice] /redeempoint - Open GUI", "[Alice] /fly - Toggle your earned flight mode");
        assertFalse(player.contains("[Admin]"), player);
        assertHas(run("Op /redeempoint help"), "[Op] [Admin] /redeempoint give <p> <a> - Give points", "[Op] [Admin] /flyop - Infinite Flight");
    }

    @Test
    void giveAddsPointsForOperatorsAndPrintsTheUsageWhenShort() throws Exception {
        start(null);
        // The console counts as an operator here; two words after give are too few.
        assertHas(run("/redeempoint give Alice"), "[CONSOLE] Usage: /redeempoint give <player> <amount>");
        // The console gives 3 and Op gives 2, while Alice, who is not an operator, cannot give
        // herself 50, so her total is 5.
        assertHas(run("/redeempoint give Alice 3", "Op /redeempoint give Alice 2", "Alice /redeempoint give Alice 50"), "[CONSOLE] Gave 3 points to Alice.");
        assertHas(run("Alice /redeempoint", "Alice look"), "Points: 5");
    }

    @Test
    void pricepoolMovesTheItemInHandIntoThePoolThatARestartKeeps() throws Exception {
        start(null);
        // With an empty hand nothing is added and nothing is printed.
        assertEquals("", run("Op /redeempoint pricepool"));
        assertHas(run("Op hold emerald 3", "Op /redeempoint pricepool", "Op look"), "[Op] Item added to pool.");
        // The three emeralds leave Op's hand once they are added.
        assertFalse(run("Op look").contains("EMERALD"));
        run("stop");
        start(null);
        // After the restart, the added stack follows the seven default entries at slot 7.
        assertHas(run("Alice /redeempoint", "Alice click 13 right", "Alice look"), "6: PAPER x1 \"Fly for 10hours\"", "7: EMERALD x3");
    }

    @Test
    void reloadWipesPlayersAndNormalFlightAndResetsThePool() throws Exception {
        start("points: {" + ALICE + ": 3}\nflytime: {" + ALICE + ": 60000}\nprizepool: []\n");
        // Alice turns on timed flight and is flying when the reload comes.
        run("Alice /fly", "Alice fly");
        assertHas(run("/redeempoint reload"), "Plugin reloaded!");
        assertFalse(Bukkit.getPlayer("Alice").getAllowFlight());
        assertHas(run("Alice /fly"), "You have no flight time left!");
        // Points are gone, and the pool is back to the default rather than the empty one from the
        // file.
        assertHas(run("Alice /redeempoint", "Alice look", "Alice click 13 right", "Alice look"), "Points: 0", "6: PAPER x1 \"Fly for 10hours\"");
        // The saved file no longer mentions Alice at all.
        assertFalse(saved().contains(ALICE), saved());
    }

    @Test
    void resetWipesOneOrAllAndGroundsAllButOpFlight() throws Exception {
        start("points: {" + ALICE + ": 3}\nflytime: {" + ALICE + ": 60000}\n");
        run("Alice /fly", "Op /flyop");
        assertHas(run("/redeempoint reset Alice"), "Alice's points, timer, and flight time reset.");
        assertFalse(Bukkit.getPlayer("Alice").getAllowFlight());
        assertHas(run("Alice /fly", "/redeempoint reset"), "no flight time left", "All players' points");
        // Op, in infinite flight through /flyop, keeps flight after everyone is reset.
        assertTrue(Bukkit.getPlayer("Op").getAllowFlight());
        assertHas(run("Alice /redeempoint", "Alice look"), "Points: 0");
    }

    @Test
    void flyVoucherAddsItsTimeAndIsUsedUpWhilePlainPaperDoesNothing() throws Exception {
        // The prize is a stack of two 30-minute fly vouchers; using one adds 30 minutes and leaves
        // one paper in slot 0.
        start("points: {" + ALICE + ": 1}\nprizepool:\n- !!org.bukkit.inventory.ItemStack {type: PAPER, amount: 2, meta: {displayName:"
                + " \"\u00A7bFly for 30mins\", lore: [\"\u00A77Hold in hand & Right-Click to claim!\"]}}\n");
        String used = run("Alice /redeempoint", "Alice click 13 left", "Alice use", "Alice look");
        assertHas(used, "[Alice] Added 30 minutes to your flight time! Total: 30m 0s", "0: PAPER x1 \"Fly for 30mins\"");
        // A paper without the voucher name gives no output at all.
        assertEquals("", run("Alice hold paper", "Alice use"));
    }

    @Test
    void flyDrainsOnlyWhileFlyingThenEndsFlightWithOneGraceLanding() throws Exception {
        start("flytime: {" + ALICE + ": 2000}\n");
        // With 2,000 ms, flight allowed but not flying, 22 ticks drain nothing and the GUI still
        // shows 2s.
        assertHas(run("Alice /fly", "wait 1.1", "Alice /redeempoint", "Alice look"), "Remaining time: 2s", "Saved Fly Time: 2s");
        // Flying for 42 ticks uses up both seconds, warning with 1 second left and then taking
        // flight away.
        assertHas(run("Alice fly", "wait 2.1"), "[Alice] Flight time: 1 seconds!", "[Alice] Flight time depleted! You are falling.");
        assertFalse(Bukkit.getPlayer("Alice").getAllowFlight());
        // The first fall after running out is forgiven, and the fly time stays at zero.
        assertHas(run("Alice fall", "Alice /fly"), "Alice took no fall damage", "You have no flight time left!");
    }

    @Test
    void flyopIsInfiniteForOperatorsAndResumesTimedFlightWhenOff() throws Exception {
        // Op's own offline id holds 60,000 ms of fly time.
        start("flytime: {" + UUID.nameUUIDFromBytes("OfflinePlayer:Op".getBytes(UTF_8)) + ": 60000}\n");
        assertHas(run("Alice /flyop"), "You do not have permission");
        // Op turns on timed flight, switches to infinite flight, flies for 22 ticks and switches
        // back; he is still flying, now in normal mode.
        assertHas(run("Op /fly", "Op /flyop", "Op fly", "wait 1.1", "Op /flyop"), "OP Infinite Flight enabled!", "Normal flight mode resumed.");
        assertTrue(Bukkit.getPlayer("Op").isFlying());
        // The ticks spent in infinite mode did not drain the saved 1m 0s.
        assertHas(run("Op /redeempoint", "Op look"), "Saved Fly Time: 1m 0s");
        // Timed flight goes off, then infinite flight goes on and off again; with no timed flight
        // to resume, Op is grounded.
        run("Op /fly", "Op /flyop", "Op /flyop");
        assertFalse(Bukkit.getPlayer("Op").getAllowFlight());
    }

    @Test
    void fallDamageIsCancelledWhileFlyingAndOnceAfter() throws Exception {
        start("flytime: {" + ALICE + ": 60000}\n");
        // A fall while flight mode is on is cancelled, and so is the first fall after turning it
        // off.
        assertHas(run("Alice /fly", "Alice fall", "Alice /fly", "Alice fall"), "Alice took no fall damage\n[Alice] Flight mode disabled.",
                "Alice took no fall damage");
        assertHas(run("Alice fall"), "Alice took fall damage");
    }

    @Test
    void tabOffersHelpToAllAndAdminSubcommandsToOperators() throws Exception {
        start(null);
        // Each line ends with a space, so the word being completed is empty; operators also see
        // admin subcommands, "re" keeps only the matches, and /fly offers nothing.
        assertHas(run("Alice tab /redeempoint "), "tab: help\n");
        assertHas(run("Op tab /redeempoint "), "tab: help give pricepool reset reload\n");
        assertHas(run("Op tab /redeempoint re", "Op tab /fly "), "tab: reset reload\n", "tab: \n");
    }

    @Test
    void quitFoldsTheSessionIntoProgressSavesAndEndsFlight() throws Exception {
        start(null);
        // Alice's session of about 22 ticks folds into progress when she quits; Op quits while in
        // infinite flight.
        run("Op /flyop", "wait 1.1", "Alice quit", "Op quit");
        long progress = Long.parseLong(saved().split(ALICE + ": ")[1].split("\\s")[0]);
        assertTrue(progress >= 1000 && progress < 10_000, "progress " + progress);
        // Op rejoins with no timed flight saved from the infinite session.
        assertHas(run("join Op", "Op /fly"), "You have no flight time left!");
    }
}
