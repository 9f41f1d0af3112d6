/*
 * Runs the plugin end to end. Each test joins players, gives items and kills them through
 * StandinServer console lines, then checks either the captured chat output or the JSON record
 * files under plugins/DeathInventoryTracker/deaths. Several tests edit those files by hand and run
 * "deathinv reload" so the plugin rereads them. The run and kill helpers share one output buffer,
 * so each call returns only the lines it caused.
 */
package com.garvirel.deathinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Each test starts the stand-in server on a temporary folder, loads the plugin from target/classes
 * as a server loads its jar, and types console lines as a user would.
 */
class DeathInventoryTrackerTest {

    /**
     * JUnit gives each test a new empty folder, so no records carry over from one test to the
     * next.
     */
    @TempDir
    Path dir;
    /**
     * All server output lands here, for every player and the console alike.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private StandinServer server;

    /**
     * Also called partway through a test after "stop" to reopen the same folder, so records must
     * survive on disk between server runs.
     */
    @BeforeEach
    void start() throws Exception {
        server = new StandinServer(dir.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.load(new File("target/classes"));
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    /** Runs the lines and returns what they printed. */
    private String run(String... lines) {
        // Cleared first, so earlier output never counts toward this call's result.
        printed.reset();
        for (String line : lines) server.run(line);
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Kills one at a time, a few milliseconds apart, so "newest" is well defined. */
    private void kill(String... lines) throws InterruptedException {
        for (String line : lines) {
            Thread.sleep(3);
            // "Steve by Alex" becomes the console line "kill Steve by Alex".
            run("kill " + line);
        }
    }

    /**
     * Throws NoSuchElementException when the player has no file yet.
     */
    private Path recordFile(String name) throws IOException {
        try (var files = Files.list(dir.resolve("plugins/DeathInventoryTracker/deaths"))) {
            return files.filter(f -> f.getFileName().toString().startsWith(name + "_")).findFirst().orElseThrow();
        }
    }

    /**
     * Each file holds a JSON array of that player's records in death order, so index 0 is the
     * first kill.
     */
    private JsonArray records(String name) throws IOException {
        return JsonParser.parseString(Files.readString(recordFile(name))).getAsJsonArray();
    }

    /**
     * The plugin sees this edit only after "deathinv reload", which is why the tests that write
     * run it next.
     */
    private void writeRecords(String name, JsonArray records) throws IOException {
        Files.writeString(recordFile(name), records.toString());
    }

    // ─── Jobs ───────────────────────────────────────────────────────────────

    @Test
    void deathIsRecordedWithItemsKillerAndMessage() throws Exception {
        // Slot 0 is main inventory, 36 the first armor slot (boots) and 40 the off hand.
        run("join Steve", "join Alex", "give Steve 0 DIAMOND 5", "give Steve 36 IRON_BOOTS",
                "give Steve 40 SHIELD", "xp Steve 120");
        // One death of each kind: by a player, by a mob, by a named cause, and with no cause,
        // which is recorded as Unknown.
        kill("Steve by Alex", "Steve by Zombie", "Steve FALL", "Steve");

        JsonArray records = records("Steve");
        assertEquals(4, records.size());
        JsonObject pk = records.get(0).getAsJsonObject();
        assertEquals("Steve", pk.get("playerName").getAsString());
        // Only filled slots are stored, so the diamonds give the single key "0".
        assertEquals(List.of("0"), List.copyOf(pk.getAsJsonObject("inventory").keySet()));
        // Boots given at slot 36 are armor index 0, so the armor map's key is also "0".
        assertEquals(List.of("0"), List.copyOf(pk.getAsJsonObject("armor").keySet()));
        assertTrue(pk.has("offHand"));
        assertEquals(120, pk.get("xp").getAsInt());
        assertEquals("Steve was slain by Alex", pk.get("deathMessage").getAsString());
        assertTrue(pk.get("isPlayerKill").getAsBoolean());

        List<String> killers = new ArrayList<>();
        for (var r : records) {
            JsonObject o = r.getAsJsonObject();
            killers.add(o.get("killerName").getAsString() + "/" + o.get("killerType").getAsString());
        }
        assertEquals(List.of("Alex/Player", "Zombie/Mob", "FALL/Environment", "Unknown/Environment"), killers);
        JsonObject mob = records.get(1).getAsJsonObject();
        assertFalse(mob.get("isPlayerKill").getAsBoolean());
        // The first death emptied the hands, so an empty off hand is not stored.
        assertFalse(mob.has("offHand"));
    }

    @Test
    void recordsLastAcrossRestartAndReload() throws Exception {
        run("join Steve");
        kill("Steve FALL");
        run("stop");
        start();
        // The record written before "stop" is read back from disk by the new server.
        assertTrue(run("deathinv view Steve").contains("(1 total)"));

        Path deaths = dir.resolve("plugins/DeathInventoryTracker/deaths");
        // An object where an array is expected fails to load; reload reports it and still loads
        // the other files.
        Files.writeString(deaths.resolve("Broken_00000000-0000-0000-0000-000000000000.json"), "{\"not\": \"an array\"}");
        // Alex's file holds a copy of Steve's record, and the test expects it to be listed for
        // Alex.
        Files.copy(recordFile("Steve"), deaths.resolve("Alex_00000000-0000-0000-0000-000000000001.json"));
        String out = run("deathinv reload", "deathinv view Alex", "deathinv view Steve");
        assertTrue(out.contains("Could not load Broken_"));
        assertTrue(out.contains("Deaths for Alex (1 total)"));
        assertTrue(out.contains("Deaths for Steve (1 total)"));
    }

    @Test
    void viewListsForConsoleOpensBrowserForStaffAndChecksPermission() throws Exception {
        run("join Admin op", "join Steve");
        kill("Steve FALL");
        // The console gets text lines rather than a browser; XP is 0 because Steve was given none.
        assertTrue(run("deathinv view Steve").contains("| Killer: FALL | XP: 0"));
        assertTrue(run("as Admin deathinv view Steve").contains("Admin opened \"Deaths: Steve [1/1]\""));
        assertTrue(run("deathinv view").contains("Usage: /deathinv view <player>"));
        assertTrue(run("deathinv view Nobody").contains("No death records found for Nobody."));
        // Viewing by name needs deathinv.view.others even for a player's own name; the bare
        // command is how a player opens their own records.
        assertTrue(run("as Steve deathinv view Steve").contains("[Steve] You don't have permission: deathinv.view.others"));
        assertTrue(run("as Steve deathinv reload").contains("[Steve] You don't have permission: deathinv.admin"));
    }

    @Test
    void latestShowsTheNewestDeathWhateverTheNameCase() throws Exception {
        run("join Steve");
        kill("Steve FALL", "Steve by Zombie");
        // The lowercase "steve" still finds Steve's records.
        String out = run("deathinv latest steve");
        // The Zombie kill came after the fall, so it is the one shown.
        assertTrue(out.contains("Killer:  Zombie (Mob)"));
        assertTrue(out.contains("Message: Steve was slain by Zombie"));
        assertTrue(run("deathinv latest Nobody").contains("No deaths found for Nobody"));
    }

    @Test
    void listShowsTenNewestFirstWithPlayerKillsTagged() throws Exception {
        run("join Steve", "join Alex");
        for (int i = 0; i < 10; i++) kill("Steve LAVA");
        kill("Steve by Alex");
        List<String> lines = run("deathinv list Steve").lines().toList();
        assertEquals("=== Last 10 deaths of Steve ===", lines.get(0));
        // 11 deaths give a header plus 10 lines, so the oldest LAVA death is left out.
        assertEquals(11, lines.size());
        assertTrue(lines.get(1).startsWith("1. [PK] ") && lines.get(1).contains("| Alex |"));
        // An entry that is not a player kill gets spaces where "[PK] " would be, so the columns
        // line up.
        assertTrue(lines.get(10).startsWith("10.       "));
    }

    @Test
    void cleanupRemovesRecordsOlderThanTheConfiguredDays() throws Exception {
        assertTrue(Files.exists(dir.resolve("plugins/DeathInventoryTracker/config.yml")));
        run("join Steve");
        kill("Steve FALL", "Steve LAVA");
        JsonArray records = records("Steve");
        // 31 days old: past the 30-day cutoff of the bare cleanup but not the 40-day one.
        records.get(0).getAsJsonObject().addProperty("timestamp", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        writeRecords("Steve", records);

        // Reload comes first so the edited timestamp is read before cleanup.
        assertTrue(run("deathinv reload", "deathinv cleanup 40").contains("Cleaned up 0 death record(s) older than 40 days."));
        assertTrue(run("deathinv cleanup").contains("Cleaned up 1 death record(s) older than 30 days."));
        assertEquals(1, records("Steve").size());
        assertTrue(run("deathinv cleanup soon").contains("Invalid number: soon"));
    }

    @Test
    void bareCommandOpensOwnBrowserOrAsksConsoleForAName() throws Exception {
        run("join Steve");
        kill("Steve FALL");
        assertTrue(run("as Steve deathinv").contains("Steve opened \"Deaths: Steve [1/1]\""));
        assertTrue(run("deathinv").contains("Console must specify a player"));
        assertTrue(run("deathinv frobnicate").contains("Unknown sub-command."));
    }

    @Test
    void tabCompletesSubCommandsPlayerNamesAndDays() throws Exception {
        run("join Steve", "join Alex");
        kill("Steve FALL");
        // Steve has left, yet "view" still offers him below.
        run("quit Steve");
        // "l" matches only latest and list.
        assertEquals("[latest, list]", run("tab console deathinv l").strip());
        assertEquals("[Alex, Steve]", run("tab console deathinv view ").strip());
        // Only day values starting with "6" are offered.
        assertEquals("[60]", run("tab Alex deathinv cleanup 6").strip());
    }

    @Test
    void browserPagesFiltersOpensEntriesAndKeepsItemsIn() throws Exception {
        run("join Admin op", "join Steve", "join Alex");
        // These 36 kills skip the kill() pause; together with the Alex kill, the 37 deaths need a
        // second page.
        for (int i = 0; i < 36; i++) run("kill Steve FALL");
        run("give Steve 0 DIAMOND 5", "give Steve 36 IRON_BOOTS", "give Steve 40 SHIELD", "kill Steve by Alex");

        StringBuilder out = new StringBuilder(run("as Admin deathinv view Steve"));
        assertTrue(out.toString().contains("opened \"Deaths: Steve [1/2]\""));
        // Slot 53 on a browser page moves to the next page, where the Alex kill is expected first.
        String page2 = run("click Admin 53");
        assertTrue(page2.contains("opened \"Deaths: Steve [2/2]\"") && page2.contains("0: PLAYER_HEAD x1 \"Killed by Alex\""));
        String detail = run("click Admin 0");
        assertTrue(detail.contains("opened \"Death: Steve\""));
        // The detail view uses the player's own slot numbers, so the given items reappear at 0, 36
        // and 40.
        assertTrue(detail.contains("  0: DIAMOND x5") && detail.contains("  36: IRON_BOOTS x1") && detail.contains("  40: SHIELD x1"));
        out.append(page2).append(detail).append(run("click Admin 0"));
        // Slot 45 goes back one step: first from the detail view to page 2, then from page 2 to
        // page 1.
        assertTrue(run("click Admin 45").contains("opened \"Deaths: Steve [2/2]\""));
        assertTrue(run("click Admin 45").contains("opened \"Deaths: Steve [1/2]\""));

        String kills = run("click Admin 48");
        // Slot 48 shows only player kills; the lime dye marks that filter as on.
        assertTrue(kills.contains("[1/1]") && kills.contains("48: LIME_DYE x1 \"Player Kills\""));
        assertFalse(kills.contains("Environment death"));
        out.append(kills).append(run("click Admin 0"));
        // The filter stays on after an entry is opened and slot 45 leads back.
        assertTrue(run("click Admin 45").contains("48: LIME_DYE x1 \"Player Kills\""));
        String natural = run("click Admin 49");
        // All 36 fall deaths, and only they, appear on one page under the slot 49 filter.
        assertEquals(36, natural.split("Environment death").length - 1);
        assertFalse(natural.contains("Killed by Alex"));
        out.append(natural).append(run("click Admin 50", "click Admin 10"));
        // None of the clicks gathered in out, item slots included, may hand an item to the
        // clicker.
        assertFalse(out.toString().contains(" took "));
    }

    @Test
    void restoreGivesTheDeathBackOnlyToAnOnlinePlayer() throws Exception {
        run("join Admin op", "join Steve", "join Alex", "give Steve 0 DIAMOND 5", "give Steve 36 IRON_BOOTS",
                "give Steve 40 SHIELD", "xp Steve 120", "kill Steve by Alex", "give Steve 0 BREAD",
                "xp Steve 50");
        // In the detail view slot 49 restores, while in the browser it filters.
        String out = run("as Admin deathinv view Steve", "click Admin 0", "click Admin 49", "inv Steve");
        assertTrue(out.contains("[Steve] Your death inventory has been restored by Admin."));
        assertTrue(out.contains("[Admin] Restored Steve's inventory to them."));
        // Checks only the inventory printed after the restore, not the bread given before it.
        String inv = out.substring(out.lastIndexOf("Restored Steve's"));
        assertTrue(inv.contains("  0: DIAMOND x5") && inv.contains("  36: IRON_BOOTS x1")
                && inv.contains("  40: SHIELD x1") && inv.contains("  xp: 120 (level 8)"));

        // Steve leaves while Admin's detail view is still open, so restore must check he is
        // online.
        out = run("as Admin deathinv view Steve", "click Admin 0", "quit Steve", "click Admin 49");
        assertTrue(out.contains("[Admin] Steve is not online. They must be online to receive their items."));
    }

    @Test
    void otherPluginsFindAndDeleteRecordsThroughTheDataManager() throws Exception {
        run("join Steve");
        kill("Steve FALL");
        DataManager data = DeathInventoryTracker.getInstance().getDataManager();
        // The id is read from the file as written, showing that records carry their own id.
        String id = records("Steve").get(0).getAsJsonObject().get("id").getAsString();
        assertEquals("Steve", data.getDeathById(id).orElseThrow().getPlayerName());
        assertTrue(data.deleteDeath(id));
        assertTrue(data.getDeathById(id).isEmpty());
        // The file is read straight after deleteDeath with no reload, so deletion is written to
        // disk at once.
        assertEquals(0, records("Steve").size());
    }

    // ─── Rules the jobs rest on ─────────────────────────────────────────────

    @Test
    void anItemThatCannotBeDecodedIsLeftOutOfTheDetailView() throws Exception {
        run("join Admin op", "join Steve", "give Steve 0 DIAMOND 5", "give Steve 1 BREAD 3", "kill Steve LAVA");
        JsonArray records = records("Steve");
        // "not an item" has spaces, which Base64 decoding rejects, so ItemStackAdapter.deserialize
        // returns null for slot 0.
        records.get(0).getAsJsonObject().getAsJsonObject("inventory").addProperty("0", "not an item");
        writeRecords("Steve", records);
        String out = run("deathinv reload", "as Admin deathinv view Steve", "click Admin 0");
        assertTrue(out.contains("opened \"Death: Steve\"") && out.contains("  1: BREAD x3"));
        // Only the broken slot is dropped; the bread in slot 1 still shows.
        assertFalse(out.contains("DIAMOND"));
    }
}
