/*
 * Runs a chest-style menu that lets a viewer page through one player's recorded deaths, filter
 * them, open one as a read-only copy of that inventory, and give it back to the player.
 * openDeathBrowser creates a session keyed by the viewer's UUID and draws the 54-slot list. Clicks
 * are routed by the session's mode to the browse or view handler, which redraws the list, opens
 * the viewer or restores items. Each session remembers the Inventory it last opened, and the click
 * and close handlers act only when the event's inventory is that one. Closing that menu drops the
 * session.
 */
package com.garvirel.deathinventory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class InventoryManager implements Listener {

    private final DeathInventoryTracker plugin;
    /**
     * Holds at most one session per viewer; a new browse replaces any earlier one, and an entry is
     * removed only when its current menu is closed.
     */
    private final Map<UUID, GuiSession> sessions = new HashMap<>();

    /**
     * Shared by every entry and info item; it formats to the minute in the server's default time
     * zone.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Filter codes kept in GuiSession.filter; applyFilter treats any value other than 1 or 2 like
     * this one.
     */
    private static final int FILTER_ALL          = 0;
    private static final int FILTER_PLAYER_KILL  = 1;
    private static final int FILTER_NATURAL      = 2;

    // Browse GUI layout (54 slots)
    private static final int PREV_PAGE_SLOT    = 45;
    /**
     * The bottom row is slots 45-53. Slots 36-44 of the browse menu are never filled, and clicks
     * there, or on 46, 50 and 52, do nothing.
     */
    private static final int NEXT_PAGE_SLOT    = 53;
    private static final int FILTER_ALL_SLOT   = 47;
    private static final int FILTER_PLAYER_SLOT = 48;
    private static final int FILTER_NATURAL_SLOT = 49;
    private static final int CLOSE_SLOT        = 51;
    /**
     * Entry slot i on page p maps to filtered index p * 36 + i; render and click handling both
     * depend on this.
     */
    private static final int ENTRIES_PER_PAGE  = 36; // rows 1-4

    // Viewer GUI layout (54 slots)
    private static final int DETAIL_BACK_SLOT  = 45;
    /**
     * The detail view puts stored items in 0-40, so the nav items sit in the last row. Info uses
     * 44, at the end of the row above it.
     */
    private static final int DETAIL_INFO_SLOT  = 44;
    private static final int DETAIL_RESTORE_SLOT = 49;
    private static final int DETAIL_CLOSE_SLOT = 53;

    public InventoryManager(DeathInventoryTracker plugin) {
        this.plugin = plugin;
        // Registers itself as a listener here, so each new instance adds another set of handlers.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // -----------------------------------------------------------------------
    // Open browse GUI
    // -----------------------------------------------------------------------

    /**
     * Opens a paginated, filterable list of all stored deaths for {@code targetName}.
     */
    public void openDeathBrowser(Player viewer, String targetName) {
        // Starts on the "all" filter at page 0, discarding any page or filter the viewer had
        // before.
        List<DeathInventory> deaths = plugin.getDataManager().getDeathsByName(targetName);
        GuiSession session = new GuiSession(viewer.getUniqueId(), targetName, deaths, FILTER_ALL, 0, GuiSession.Mode.BROWSE);
        sessions.put(viewer.getUniqueId(), session);
        renderBrowseGui(viewer, session);
    }

    private void renderBrowseGui(Player viewer, GuiSession session) {
        // The filter is reapplied on every draw, so the list always reflects session.allDeaths and
        // the current filter.
        List<DeathInventory> filtered = applyFilter(session.allDeaths, session.filter);
        // Always at least one page, so an empty list still draws a page "1/1" of filler. For
        // example, 37 deaths give ceil(37 / 36.0) = 2 pages.
        int totalPages = Math.max(1, (int) Math.ceil(filtered.size() / (double) ENTRIES_PER_PAGE));
        session.totalPages = totalPages;
        // Clamps a page that is out of range after a filter change shrinks the list.
        if (session.page >= totalPages) session.page = totalPages - 1;

        String title = ChatColor.DARK_GRAY + "Deaths: " + session.targetName + ChatColor.GRAY + " [" + (session.page + 1) + "/" + totalPages + "]";
        Inventory gui = Bukkit.createInventory(null, 54, title);

        // With 37 deaths on page 1, start is 36 and end is 37, so only slot 0 gets an entry.
        int start = session.page * ENTRIES_PER_PAGE;
        int end   = Math.min(start + ENTRIES_PER_PAGE, filtered.size());

        for (int i = start; i < end; i++) {
            DeathInventory d = filtered.get(i);
            gui.setItem(i - start, buildDeathEntryItem(d));
        }

        // Fill remaining entry slots with filler
        for (int i = (end - start); i < ENTRIES_PER_PAGE; i++) {
            gui.setItem(i, makeFillerItem());
        }

        // Bottom row
        gui.setItem(PREV_PAGE_SLOT,     session.page > 0
                ? makeNavItem(Material.ARROW, ChatColor.YELLOW + "<- Previous Page")
                : makeFillerItem());
        // The arrows are only shown when a move is possible; otherwise filler takes their place.
        gui.setItem(NEXT_PAGE_SLOT,     session.page < totalPages - 1
                ? makeNavItem(Material.ARROW, ChatColor.YELLOW + "Next Page ->")
                : makeFillerItem());
        gui.setItem(FILTER_ALL_SLOT,    makeFilterItem("All Deaths",    session.filter == FILTER_ALL));
        gui.setItem(FILTER_PLAYER_SLOT, makeFilterItem("Player Kills",  session.filter == FILTER_PLAYER_KILL));
        gui.setItem(FILTER_NATURAL_SLOT,makeFilterItem("Natural Deaths",session.filter == FILTER_NATURAL));
        gui.setItem(CLOSE_SLOT,         makeNavItem(Material.BARRIER, ChatColor.RED + "Close"));

        session.mode = GuiSession.Mode.BROWSE;
        // currentGui is set before the window opens. The close event fired for the menu being
        // replaced then no longer matches it, so onInventoryClose keeps the session.
        session.currentGui = gui;
        viewer.openInventory(gui);
    }

    // -----------------------------------------------------------------------
    // Open death viewer GUI
    // -----------------------------------------------------------------------

    /**
     * Opens a read-only full inventory view for a specific {@link DeathInventory}.
     */
    public void openDeathViewer(Player viewer, DeathInventory death, GuiSession browseSession) {
        Inventory gui = Bukkit.createInventory(null, 54, ChatColor.DARK_RED + "Death: " + death.getPlayerName());
        DataManager dm = plugin.getDataManager();

        // Main inventory (slots 0-35)
        ItemStack[] inv = dm.deserializeFromSlotMap(death.getInventory(), 36);
        for (int i = 0; i < 36; i++) {
            if (inv[i] != null) gui.setItem(i, inv[i]);
        }

        // Armor (slots 36-39)
        ItemStack[] armor = dm.deserializeFromSlotMap(death.getArmor(), 4);
        for (int i = 0; i < 4; i++) {
            // Armor entries 0-3 go to menu slots 36-39, in the order the stored array gives.
            if (armor[i] != null) gui.setItem(36 + i, armor[i]);
        }

        // Off hand (slot 40)
        if (death.getOffHand() != null) {
            // Also skipped if the stored off-hand data deserializes to null.
            ItemStack offhand = ItemStackAdapter.deserialize(death.getOffHand());
            if (offhand != null) gui.setItem(40, offhand);
        }

        // Nav row
        gui.setItem(DETAIL_BACK_SLOT,    makeNavItem(Material.ARROW,   ChatColor.YELLOW + "<- Back to List"));
        gui.setItem(DETAIL_INFO_SLOT,    buildInfoItem(death));
        gui.setItem(DETAIL_RESTORE_SLOT, buildRestoreItem(death));
        gui.setItem(DETAIL_CLOSE_SLOT,   makeNavItem(Material.BARRIER, ChatColor.RED + "Close"));

        // When this is opened from the browser, the viewer already has a session, so that same
        // object is switched to VIEW. browseSession then points to itself, and Back returns to the
        // same page and filter. Without an existing session, a fresh VIEW session is made with no
        // death list.
        GuiSession session = sessions.computeIfAbsent(viewer.getUniqueId(),
                k -> new GuiSession(viewer.getUniqueId(), death.getPlayerName(), Collections.emptyList(), FILTER_ALL, 0, GuiSession.Mode.VIEW));
        session.viewingDeath = death;
        session.browseSession = browseSession;
        session.mode = GuiSession.Mode.VIEW;
        session.currentGui = gui;
        viewer.openInventory(gui);
    }

    // -----------------------------------------------------------------------
    // Event handlers
    // -----------------------------------------------------------------------

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player viewer)) return;
        GuiSession session = sessions.get(viewer.getUniqueId());
        if (session == null) return;
        // Ignores clicks while the viewer has some other inventory open, even if a session exists.
        if (!event.getInventory().equals(session.currentGui)) return;

        // Cancels before the slot range check, so clicks in the viewer's own inventory below the
        // menu are blocked too.
        event.setCancelled(true); // prevent item taking

        int slot = event.getRawSlot();
        // Raw slots 54 and up belong to the player's inventory, and negative values are clicks
        // outside the window.
        if (slot < 0 || slot >= 54) return;

        if (session.mode == GuiSession.Mode.BROWSE) {
            handleBrowseClick(viewer, session, slot);
        } else if (session.mode == GuiSession.Mode.VIEW) {
            handleViewClick(viewer, session, slot);
        }
    }

    private void handleBrowseClick(Player viewer, GuiSession session, int slot) {
        if (slot < ENTRIES_PER_PAGE) {
            // Filters again with the same settings used to draw the page, so the computed index
            // points at the entry shown in that slot.
            List<DeathInventory> filtered = applyFilter(session.allDeaths, session.filter);
            // For example, page 2 and slot 5 give index 2 * 36 + 5 = 77.
            int index = session.page * ENTRIES_PER_PAGE + slot;
            if (index >= 0 && index < filtered.size()) {
                openDeathViewer(viewer, filtered.get(index), session);
            }
            return;
        }
        switch (slot) {
            case PREV_PAGE_SLOT -> {
                if (session.page > 0) {
                    session.page--;
                    renderBrowseGui(viewer, session);
                }
            }
            case NEXT_PAGE_SLOT -> {
                // totalPages is the value stored by the last render.
                if (session.page < session.totalPages - 1) {
                    session.page++;
                    renderBrowseGui(viewer, session);
                }
            }
            case FILTER_ALL_SLOT -> {
                // Each filter button resets to page 0 and redraws, even when that filter is
                // already active.
                session.filter = FILTER_ALL; session.page = 0; renderBrowseGui(viewer, session);
            }
            case FILTER_PLAYER_SLOT -> {
                session.filter = FILTER_PLAYER_KILL; session.page = 0; renderBrowseGui(viewer, session);
            }
            case FILTER_NATURAL_SLOT -> {
                session.filter = FILTER_NATURAL; session.page = 0; renderBrowseGui(viewer, session);
            }
            case CLOSE_SLOT -> viewer.closeInventory();
        }
    }

    private void handleViewClick(Player viewer, GuiSession session, int slot) {
        switch (slot) {
            case DETAIL_BACK_SLOT -> {
                // Putting the browse session back in the map makes it the one later events look
                // up. Rendering then switches it back to BROWSE mode.
                if (session.browseSession != null) {
                    sessions.put(viewer.getUniqueId(), session.browseSession);
                    renderBrowseGui(viewer, session.browseSession);
                } else {
                    // Used for a viewer opened with no browse session; it builds a new list for
                    // that player from scratch.
                    openDeathBrowser(viewer, session.viewingDeath.getPlayerName());
                }
            }
            case DETAIL_RESTORE_SLOT -> {
                if (session.viewingDeath == null) return;
                String deadName = session.viewingDeath.getPlayerName();
                // Looks up the dead player by exact name, so items can only go back while that
                // player is online.
                Player deadPlayer = Bukkit.getPlayerExact(deadName);
                if (deadPlayer == null || !deadPlayer.isOnline()) {
                    viewer.sendMessage(ChatColor.RED + deadName + " is not online. They must be online to receive their items.");
                    return;
                }
                // Overwrites the recipient's current inventory and XP; nothing of what they held
                // is kept.
                restoreInventory(deadPlayer, session.viewingDeath);
                deadPlayer.sendMessage(ChatColor.GREEN + "Your death inventory has been restored by " + viewer.getName() + ".");
                viewer.sendMessage(ChatColor.GREEN + "Restored " + deadName + "'s inventory to them.");
                // Closing ends the session through onInventoryClose.
                viewer.closeInventory();
            }
            case DETAIL_CLOSE_SLOT -> viewer.closeInventory();
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        GuiSession session = sessions.get(player.getUniqueId());
        // Closing an older menu does not remove a session that has since moved to a new one.
        if (session != null && event.getInventory().equals(session.currentGui)) {
            sessions.remove(player.getUniqueId());
        }
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private void restoreInventory(Player recipient, DeathInventory death) {
        DataManager dm = plugin.getDataManager();
        // Deserializes fresh copies, leaving the record unchanged, so the same death can be
        // restored again.
        ItemStack[] inv   = dm.deserializeFromSlotMap(death.getInventory(), 36);
        ItemStack[] armor = dm.deserializeFromSlotMap(death.getArmor(),     4);

        recipient.getInventory().setContents(inv);
        recipient.getInventory().setArmorContents(armor);

        if (death.getOffHand() != null) {
            ItemStack offhand = ItemStackAdapter.deserialize(death.getOffHand());
            // The off hand is only written when a value is stored and it deserializes.
            if (offhand != null) recipient.getInventory().setItemInOffHand(offhand);
        }
        // Level, bar and total are zeroed first, so giveExp rebuilds the stored amount rather than
        // adding it on top of the recipient's current levels.
        recipient.setLevel(0);
        recipient.setExp(0);
        recipient.setTotalExperience(0);
        recipient.giveExp(death.getXp());
    }

    private ItemStack buildDeathEntryItem(DeathInventory death) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        // Looks up the head's owner by the stored name, not by UUID.
        meta.setOwningPlayer(Bukkit.getOfflinePlayer(death.getPlayerName()));

        String title;
        // Player kills are tested first, so they stay red whatever the killer type is. Only the
        // exact type "Mob" gets gold, and every other case shows as an environment death.
        if (death.isPlayerKill()) {
            title = ChatColor.RED + "Killed by " + death.getKillerName();
        } else if ("Mob".equals(death.getKillerType())) {
            title = ChatColor.GOLD + "Killed by " + death.getKillerName();
        } else {
            title = ChatColor.GREEN + "Environment death";
        }
        meta.setDisplayName(title);

        // Counts the entries in the stored slot map, with a null map treated as 0. That count is
        // shown out of 36.
        int itemCount = death.getInventory() == null ? 0 : death.getInventory().size();
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + SDF.format(new Date(death.getTimestamp())));
        lore.add("");
        lore.add(ChatColor.YELLOW + "Killer:  " + ChatColor.WHITE + death.getKillerName() + " (" + death.getKillerType() + ")");
        lore.add(ChatColor.YELLOW + "Items:   " + ChatColor.WHITE + itemCount + "/36");
        lore.add(ChatColor.YELLOW + "XP Lost: " + ChatColor.WHITE + death.getXp());
        lore.add(ChatColor.YELLOW + "Message: " + ChatColor.GRAY + death.getDeathMessage());
        lore.add("");
        lore.add(ChatColor.AQUA + "Click to view full inventory");

        meta.setLore(lore);
        skull.setItemMeta(meta);
        return skull;
    }

    private ItemStack buildInfoItem(DeathInventory death) {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Death Info");
        // Counts items the same way as the list entry, so both show the same number.
        int itemCount = death.getInventory() == null ? 0 : death.getInventory().size();
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.YELLOW + "Player:  " + ChatColor.WHITE + death.getPlayerName());
        lore.add(ChatColor.YELLOW + "Killer:  " + ChatColor.WHITE + death.getKillerName() + " (" + death.getKillerType() + ")");
        lore.add(ChatColor.YELLOW + "Items:   " + ChatColor.WHITE + itemCount + "/36");
        lore.add(ChatColor.YELLOW + "XP Lost: " + ChatColor.WHITE + death.getXp());
        lore.add(ChatColor.YELLOW + "Date:    " + ChatColor.WHITE + SDF.format(new Date(death.getTimestamp())));
        lore.add(ChatColor.YELLOW + "Message: " + ChatColor.GRAY + death.getDeathMessage());
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildRestoreItem(DeathInventory death) {
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GREEN + "Restore Inventory");
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Restores all items + XP from");
        lore.add(ChatColor.GRAY + "this death to player inventory.");
        lore.add("");
        lore.add(ChatColor.RED + "Warning: overwrites player");
        lore.add(ChatColor.RED + "current inventory!");
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack makeNavItem(Material mat, String name) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack makeFillerItem() {
        ItemStack item = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        // A reset color code as the name hides the pane's default item name in its tooltip.
        meta.setDisplayName(ChatColor.RESET.toString());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack makeFilterItem(String label, boolean active) {
        // The active filter shows a lime dye with green text, and the others show gray.
        ItemStack item = new ItemStack(active ? Material.LIME_DYE : Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName((active ? ChatColor.GREEN : ChatColor.GRAY) + label);
        item.setItemMeta(meta);
        return item;
    }

    private List<DeathInventory> applyFilter(List<DeathInventory> all, int filter) {
        return switch (filter) {
            // Each case returns a new list, so callers may hold it while the session changes.
            case FILTER_PLAYER_KILL -> all.stream().filter(DeathInventory::isPlayerKill).collect(Collectors.toList());
            // Every death that is not a player kill counts as natural, mob kills included.
            case FILTER_NATURAL     -> all.stream().filter(d -> !d.isPlayerKill()).collect(Collectors.toList());
            default                 -> new ArrayList<>(all);
        };
    }

    // -----------------------------------------------------------------------
    // Session state
    // -----------------------------------------------------------------------

    static class GuiSession {
        enum Mode { BROWSE, VIEW }

        /**
         * Fields are read and written directly by the enclosing class; there are no accessors.
         */
        UUID viewerUuid;
        String targetName;
        List<DeathInventory> allDeaths;
        int filter;
        int page;
        /**
         * Written by renderBrowseGui and read by the next-page click handler.
         */
        int totalPages;
        Mode mode;
        /**
         * The menu last opened for this session; the click and close handlers compare event
         * inventories against it.
         */
        Inventory currentGui;
        /**
         * Set when a death is opened in the viewer. It is used by Restore, and by Back when there
         * is no browse session.
         */
        DeathInventory viewingDeath;
        GuiSession browseSession; // session to return to when pressing Back

        GuiSession(UUID viewerUuid, String targetName, List<DeathInventory> allDeaths,
                   int filter, int page, Mode mode) {
            this.viewerUuid = viewerUuid;
            this.targetName = targetName;
            this.allDeaths  = allDeaths;
            this.filter     = filter;
            this.page       = page;
            this.mode       = mode;
        }
    }
}
