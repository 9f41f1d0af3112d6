/*
 * Holds one recorded death as plain fields that Gson writes to and reads from the JSON files. The
 * constructor assigns a random UUID string as id and the current time; when Gson loads a record it
 * uses this constructor and then overwrites both values with the ones in the file. Items are kept
 * as ItemStackAdapter strings keyed by slot, which DataManager's slot-map helpers produce and read
 * back.
 */
package com.garvirel.deathinventory;

import java.util.Map;
import java.util.UUID;

/**
 * Represents a single recorded death event.
 * Items are stored as serialized-string maps (slot → encoded ItemStack).
 */
public class DeathInventory {

    // Core metadata
    private String id;
    /**
     * Milliseconds since the epoch; used for newest-first sorting, for finding the latest death
     * and for cleanup cutoffs.
     */
    private long timestamp;

    // Serialized inventory: slot index (as String key) → encoded ItemStack string
    private Map<String, String> inventory;

    // Serialized armor → encoded string
    private Map<String, String> armor;

    // Serialized off-hand item
    private String offHand;

    // XP at time of death
    private int xp;

    // Victim info
    private String playerName;

    // Killer info
    private String killerName;
    /**
     * Printed in parentheses after the killer name by the latest command.
     */
    private String killerType;
    private String deathMessage;
    /**
     * Gson uses field names as JSON keys, so this is stored as "isPlayerKill"; renaming the field
     * would stop existing files from filling it in.
     */
    private boolean isPlayerKill;

    public DeathInventory() {
        // The full id string is what getDeathById and deleteDeath compare against.
        this.id = UUID.randomUUID().toString();
        this.timestamp = System.currentTimeMillis();
    }

    // ─── Getters ────────────────────────────────────────────────────────────
    public String getId()                       { return id; }
    public long getTimestamp()                  { return timestamp; }
    /**
     * The stored maps are returned as they are, not copied, and are null until their setter is
     * called.
     */
    public Map<String, String> getInventory()   { return inventory; }
    public Map<String, String> getArmor()       { return armor; }
    public String getOffHand()                  { return offHand; }
    public int getXp()                          { return xp; }
    public String getPlayerName()               { return playerName; }
    public String getKillerName()               { return killerName; }
    public String getKillerType()               { return killerType; }
    public String getDeathMessage()             { return deathMessage; }
    public boolean isPlayerKill()               { return isPlayerKill; }

    // ─── Setters ────────────────────────────────────────────────────────────
    public void setId(String id)                            { this.id = id; }
    public void setTimestamp(long timestamp)                { this.timestamp = timestamp; }
    /**
     * The map is kept as passed, so later changes the caller makes to it show up in this record.
     */
    public void setInventory(Map<String, String> inv)       { this.inventory = inv; }
    public void setArmor(Map<String, String> armor)         { this.armor = armor; }
    public void setOffHand(String offHand)                  { this.offHand = offHand; }
    public void setXp(int xp)                               { this.xp = xp; }
    public void setPlayerName(String playerName)            { this.playerName = playerName; }
    public void setKillerName(String killerName)            { this.killerName = killerName; }
    public void setKillerType(String killerType)            { this.killerType = killerType; }
    public void setDeathMessage(String deathMessage)        { this.deathMessage = deathMessage; }
    public void setPlayerKill(boolean playerKill)           { this.isPlayerKill = playerKill; }
}
