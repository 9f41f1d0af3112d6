// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** Serializable, meta included, so the Bukkit object streams carry an item whole. */
public class ItemStack implements Serializable {

    private final Material type;
    private final int amount;
    private Meta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        // Every type gets a meta here, AIR included; in Bukkit, getItemMeta returns null for AIR.
        this.meta = type == Material.PLAYER_HEAD ? new Skull() : new Meta();
    }

    public Material getType()   { return type; }
    public int getAmount()      { return amount; }

    /** A copy: changes show on the item only once it is set back. */
    public ItemMeta getItemMeta() {
        return meta.copy();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = ((Meta) meta).copy();
        return true;
    }

    // ─── Meta ───────────────────────────────────────────────────────────────

    private static class Meta implements ItemMeta, Serializable, Cloneable {
        String displayName;
        List<String> lore;

        public void setDisplayName(String name)     { this.displayName = name; }
        public String getDisplayName()              { return displayName; }
        public void setLore(List<String> lore)      { this.lore = lore == null ? null : new ArrayList<>(lore); }
        public List<String> getLore()               { return lore == null ? null : new ArrayList<>(lore); }

        /** A field-by-field clone, a skull's owner included, with a lore list of its own. */
        Meta copy() {
            try {
                Meta copy = (Meta) clone();
                copy.setLore(lore);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static class Skull extends Meta implements SkullMeta {
        String owner;

        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner == null ? null : owner.getName();
            return true;
        }
    }
}
