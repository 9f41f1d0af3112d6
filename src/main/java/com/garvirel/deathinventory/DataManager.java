/*
 * Keeps every death record in memory, grouped under a storage key made of player name and UUID,
 * and mirrors each group to its own pretty-printed JSON array file in a deaths folder. loadAllData
 * rebuilds the map and a set of lowercase player names from disk. saveDeathInventory, deleteDeath
 * and cleanupOldDeaths change a list and then rewrite that key's file at once, while saveAllData
 * rewrites every file. Queries find a player through the name part of the key, case-insensitively.
 * The slot-map helpers convert ItemStack arrays to and from maps of slot index to an
 * ItemStackAdapter string.
 */
package com.garvirel.deathinventory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handles all JSON persistence for death records.
 *
 * Storage layout:
 *   <plugin data folder>/deaths/<playerName>_<uuid>.json
 *
 * Each file contains a JSON array of DeathInventory objects.
 */
public class DataManager {

    /**
     * Used only for the data folder location and the logger.
     */
    private final DeathInventoryTracker plugin;
    private final File dataFolder;
    private final Gson gson;

    // storage key (<playerName>_<uuid>) → list of death records
    private final Map<String, List<DeathInventory>> deathData = new ConcurrentHashMap<>();

    // Set of unique player names seen so far (for TabComplete)
    private final Set<String> knownPlayerNames = ConcurrentHashMap.newKeySet();

    public DataManager(DeathInventoryTracker plugin) {
        this.plugin = plugin;
        // Created up front so saveFile has a folder to write into.
        this.dataFolder = new File(plugin.getDataFolder(), "deaths");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        // The same Gson instance reads and writes records, so files come out indented and load
        // back through the same field mapping.
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    // ─── Loading ────────────────────────────────────────────────────────────

    public void loadAllData() {
        // Both collections are emptied first, so after a reload only what is on disk remains.
        deathData.clear();
        knownPlayerNames.clear();

        // listFiles returns null when the folder is missing or cannot be read, and then nothing is
        // loaded.
        File[] files = dataFolder.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) return;

        for (File file : files) {
            try {
                String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // The file must hold a top-level JSON array; any other shape throws, which the
                // catch below turns into a warning.
                JsonArray array = JsonParser.parseString(content).getAsJsonArray();
                List<DeathInventory> records = new ArrayList<>();
                for (JsonElement el : array) {
                    records.add(gson.fromJson(el, DeathInventory.class));
                }
                // Turns "Steve_<uuid>.json" into the key "Steve_<uuid>", the same form buildKey
                // produces.
                String key = file.getName().replace(".json", "");
                deathData.put(key, records);

                // Extract player name from file key (everything before last '_')
                String playerName = extractPlayerName(key);
                // Names are stored in lowercase; the tab completer looks up the stored spelling
                // from the records.
                if (playerName != null) knownPlayerNames.add(playerName.toLowerCase());
            } catch (Exception e) {
                // A file that fails to read or parse is skipped and gets no map entry, while the
                // remaining files still load.
                plugin.getLogger().warning("Could not load " + file.getName() + ": " + e.getMessage());
            }
        }
        plugin.getLogger().info("Loaded death records for " + deathData.size() + " player(s).");
    }

    // ─── Saving ─────────────────────────────────────────────────────────────

    public void saveAllData() {
        // Iterating a ConcurrentHashMap never throws on concurrent changes; entries added during
        // the loop may or may not be saved.
        for (Map.Entry<String, List<DeathInventory>> entry : deathData.entrySet()) {
            saveFile(entry.getKey(), entry.getValue());
        }
    }

    private void saveFile(String key, List<DeathInventory> records) {
        File file = new File(dataFolder, key + ".json");
        // Opening a FileWriter truncates the file, so the whole list is rewritten each time rather
        // than appended.
        try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            gson.toJson(records, writer);
        } catch (IOException e) {
            // A failed write is only logged, and the in-memory list keeps the change.
            plugin.getLogger().warning("Could not save " + key + ".json: " + e.getMessage());
        }
    }

    public void saveDeathInventory(Player player, DeathInventory record) {
        String key = buildKey(player.getName(), player.getUniqueId().toString());
        // The first death under a key creates its list; later deaths append to it in arrival
        // order.
        deathData.computeIfAbsent(key, k -> new ArrayList<>()).add(record);
        knownPlayerNames.add(player.getName().toLowerCase());
        // Only this player's file is rewritten, so each death is on disk as soon as it is
        // recorded.
        saveFile(key, deathData.get(key));
    }

    // ─── Queries ────────────────────────────────────────────────────────────

    public List<DeathInventory> getDeathsByName(String playerName) {
        // Return the records of the first key whose player-name portion matches (case-insensitive)
        for (Map.Entry<String, List<DeathInventory>> entry : deathData.entrySet()) {
            // If two keys share a name part, for example the same name with different UUIDs, only
            // one of them is returned, and which one depends on map iteration order.
            String name = extractPlayerName(entry.getKey());
            if (name != null && name.equalsIgnoreCase(playerName)) {
                // A copy is returned so callers can sort or filter it without touching the stored
                // list.
                return new ArrayList<>(entry.getValue());
            }
        }
        return new ArrayList<>();
    }

    /**
     * Scans every record of every player; the id must match in full, so the 8-character prefix
     * printed to the console will not match.
     */
    public Optional<DeathInventory> getDeathById(String id) {
        return deathData.values().stream()
                .flatMap(Collection::stream)
                .filter(d -> d.getId().equals(id))
                .findFirst();
    }

    /**
     * Empty when the player has no records; otherwise the record with the highest timestamp.
     */
    public Optional<DeathInventory> getLatestDeath(String playerName) {
        return getDeathsByName(playerName).stream()
                .max(Comparator.comparingLong(DeathInventory::getTimestamp));
    }

    /**
     * Newest first, at most n records; a negative n makes Stream.limit throw
     * IllegalArgumentException.
     */
    public List<DeathInventory> getLastNDeaths(String playerName, int n) {
        return getDeathsByName(playerName).stream()
                .sorted(Comparator.comparingLong(DeathInventory::getTimestamp).reversed())
                .limit(n)
                .collect(Collectors.toList());
    }

    /**
     * Stops at the first list that contained the id, so only that player's file is rewritten;
     * returns false when no list held it.
     */
    public boolean deleteDeath(String deathId) {
        for (Map.Entry<String, List<DeathInventory>> entry : deathData.entrySet()) {
            List<DeathInventory> list = entry.getValue();
            boolean removed = list.removeIf(d -> d.getId().equals(deathId));
            if (removed) {
                saveFile(entry.getKey(), list);
                return true;
            }
        }
        return false;
    }

    public int cleanupOldDeaths(int days) {
        // The long cast avoids int overflow: for 30 days, 30 × 86,400,000 = 2,592,000,000 ms,
        // which is above Integer.MAX_VALUE. With 0 days the cutoff is now, so every older record
        // goes.
        long cutoff = System.currentTimeMillis() - ((long) days * 24 * 60 * 60 * 1000);
        int count = 0;
        for (Map.Entry<String, List<DeathInventory>> entry : deathData.entrySet()) {
            List<DeathInventory> list = entry.getValue();
            int before = list.size();
            list.removeIf(d -> d.getTimestamp() < cutoff);
            count += before - list.size();
            // Every file is rewritten, even when nothing was removed; a list emptied here stays in
            // the map and is saved as an empty array.
            saveFile(entry.getKey(), list);
        }
        return count;
    }

    public Set<String> getKnownPlayerNames() {
        // A read-only live view, so names added later show up without calling again.
        return Collections.unmodifiableSet(knownPlayerNames);
    }

    // ─── ItemStack helpers ──────────────────────────────────────────────────

    /**
     * Serialize a partial/full inventory into a map of slot-index → encoded ItemStack.
     * Only non-null, non-AIR slots are stored.
     */
    public Map<String, String> serializeToSlotMap(ItemStack[] items) {
        // LinkedHashMap keeps the ascending slot order from the loop, so the JSON lists slots in
        // order.
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item != null && item.getType() != Material.AIR) {
                String encoded = ItemStackAdapter.serialize(item);
                // An item the adapter returns null for is left out, and that slot comes back as
                // null.
                if (encoded != null) {
                    map.put(String.valueOf(i), encoded);
                }
            }
        }
        return map;
    }

    /**
     * Deserialize a slot-map back into a full-size ItemStack array.
     * Missing slots will be null.
     */
    public ItemStack[] deserializeFromSlotMap(Map<String, String> map, int size) {
        // The array always has the requested size. Keys that are not numbers, or fall outside
        // 0..size-1, are skipped; with size 36, key "40" is dropped.
        ItemStack[] items = new ItemStack[size];
        if (map == null) return items;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                int slot = Integer.parseInt(entry.getKey());
                if (slot >= 0 && slot < size) {
                    items[slot] = ItemStackAdapter.deserialize(entry.getValue());
                }
            } catch (NumberFormatException ignored) {}
        }
        return items;
    }

    // ─── Utilities ──────────────────────────────────────────────────────────

    private String buildKey(String name, String uuid) {
        // For example "Steve" and a UUID give "Steve_" followed by the 36-character UUID.
        return name + "_" + uuid;
    }

    /** Given a storage key like "<playerName>_<uuid>", extract "<playerName>". */
    private String extractPlayerName(String key) {
        // Key format: <playerName>_<uuid>
        // UUID has 4 dashes so we find the LAST underscore before the UUID portion.
        // UUID pattern: 8-4-4-4-12 = 36 chars at end of UUID part
        int idx = key.lastIndexOf('_');
        // No underscore (-1) or a leading one (0) yields null, and such keys never match a name
        // query.
        if (idx <= 0) return null;
        // Additional sanity: UUID portion should look like a UUID
        String possibleUuid = key.substring(idx + 1);
        // Either way the text before the last underscore is returned, so a name that contains
        // underscores, like "my_name_<uuid>", still gives "my_name".
        if (possibleUuid.length() == 36 && possibleUuid.contains("-")) {
            return key.substring(0, idx);
        }
        // Fallback: take everything before the last underscore
        return key.substring(0, idx);
    }
}
