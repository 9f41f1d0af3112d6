/*
 * Runs /deathinv. With no arguments a player opens their own death browser; otherwise the first
 * argument picks a handler, case-insensitively. Handlers check the argument count, then
 * permission, then query DataManager and format the result, in colored chat for players and plain
 * lines for the console. Each path returns true, so Bukkit never shows plugin.yml's usage text.
 */
package com.garvirel.deathinventory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DeathInventoryCommand implements CommandExecutor {

    private final DeathInventoryTracker plugin;
    /**
     * A single formatter for all timestamps, using the server's default time zone.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public DeathInventoryCommand(DeathInventoryTracker plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // Pattern-matching instanceof binds the cast Player in one step.
            if (sender instanceof Player player) {
                if (!player.hasPermission("deathinv.view.self")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to do that.");
                    return true;
                }
                // Viewing oneself needs only deathinv.view.self; the browser is opened with the
                // player's own name as the lookup key.
                plugin.getInventoryManager().openDeathBrowser(player, player.getName());
                return true;
            }
            sender.sendMessage("Console must specify a player: /deathinv view <player>");
            return true;
        }

        // The switch expression passes each handler's return value straight through as the command
        // result.
        return switch (args[0].toLowerCase()) {
            case "view"    -> cmdView(sender, args);
            case "latest"  -> cmdLatest(sender, args);
            case "list"    -> cmdList(sender, args);
            case "reload"  -> cmdReload(sender);
            case "cleanup" -> cmdCleanup(sender, args);
            default -> {
                sender.sendMessage(ChatColor.RED + "Unknown sub-command. Try /deathinv view|latest|list|reload|cleanup");
                yield true;
            }
        };
    }

    // ─── /deathinv view <player> ────────────────────────────────────────────

    private boolean cmdView(CommandSender sender, String[] args) {
        // The argument count is checked before permission, so a sender without rights who omits
        // the name sees the usage line.
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /deathinv view <player>");
            return true;
        }
        // hasPermission has already sent the denial message when this returns.
        if (!hasPermission(sender, "deathinv.view.others")) return true;

        String target = args[1];
        // The case-insensitive lookup here decides whether the browser opens at all; with no
        // records the sender only gets a message.
        List<DeathInventory> deaths = plugin.getDataManager().getDeathsByName(target);
        if (deaths.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "No death records found for " + target + ".");
            return true;
        }

        if (sender instanceof Player player) {
            // Players get the GUI, which is given the typed name and not this list.
            plugin.getInventoryManager().openDeathBrowser(player, target);
        } else {
            sender.sendMessage("=== Deaths for " + target + " (" + deaths.size() + " total) ===");
            for (DeathInventory d : deaths) {
                // Shows only the first 8 characters of the id to keep each line short.
                sender.sendMessage("  [" + d.getId().substring(0, 8) + "] "
                        + SDF.format(new Date(d.getTimestamp()))
                        + " | Killer: " + d.getKillerName()
                        + " | XP: " + d.getXp());
            }
        }
        return true;
    }

    // ─── /deathinv latest <player> ──────────────────────────────────────────

    private boolean cmdLatest(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /deathinv latest <player>");
            return true;
        }
        if (!hasPermission(sender, "deathinv.view.others")) return true;

        String target = args[1];
        // Picks the record with the highest timestamp; the second lambda runs only when the player
        // has no records.
        plugin.getDataManager().getLatestDeath(target).ifPresentOrElse(d -> {
            // Both branches print the same fields, and only the color codes differ.
            if (sender instanceof Player) {
                sender.sendMessage(ChatColor.GOLD + "=== Latest death of " + target + " ===");
                sender.sendMessage(ChatColor.YELLOW + "Date: " + ChatColor.WHITE + SDF.format(new Date(d.getTimestamp())));
                sender.sendMessage(ChatColor.YELLOW + "Killer: " + ChatColor.WHITE + d.getKillerName() + " (" + d.getKillerType() + ")");
                sender.sendMessage(ChatColor.YELLOW + "XP Lost: " + ChatColor.WHITE + d.getXp());
                sender.sendMessage(ChatColor.YELLOW + "Message: " + ChatColor.GRAY + d.getDeathMessage());
            } else {
                sender.sendMessage("=== Latest death of " + target + " ===");
                sender.sendMessage("Date:    " + SDF.format(new Date(d.getTimestamp())));
                sender.sendMessage("Killer:  " + d.getKillerName() + " (" + d.getKillerType() + ")");
                sender.sendMessage("XP Lost: " + d.getXp());
                sender.sendMessage("Message: " + d.getDeathMessage());
            }
        }, () -> sender.sendMessage(ChatColor.YELLOW + "No deaths found for " + target));

        return true;
    }

    // ─── /deathinv list <player> ────────────────────────────────────────────

    private boolean cmdList(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /deathinv list <player>");
            return true;
        }
        if (!hasPermission(sender, "deathinv.view.others")) return true;

        String target = args[1];
        // At most 10 records, newest first.
        List<DeathInventory> deaths = plugin.getDataManager().getLastNDeaths(target, 10);
        if (deaths.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "No deaths found for " + target);
            return true;
        }

        sender.sendMessage(ChatColor.GOLD + "=== Last " + deaths.size() + " deaths of " + target + " ===");
        for (int i = 0; i < deaths.size(); i++) {
            DeathInventory d = deaths.get(i);
            // Player kills are tagged; other deaths get a blank tag instead.
            String killTag = d.isPlayerKill() ? "[PK] " : "      ";
            // Numbering starts at 1 for the newest death.
            sender.sendMessage(ChatColor.GRAY + String.valueOf(i + 1) + ". "
                    + killTag
                    + ChatColor.WHITE + SDF.format(new Date(d.getTimestamp()))
                    + ChatColor.GRAY + " | " + d.getKillerName()
                    + " | XP: " + d.getXp());
        }
        return true;
    }

    // ─── /deathinv reload ───────────────────────────────────────────────────

    private boolean cmdReload(CommandSender sender) {
        if (!hasPermission(sender, "deathinv.admin")) return true;
        // The config is reloaded first, then all JSON files are read again and replace the
        // in-memory records and names.
        plugin.reloadConfig();
        plugin.getDataManager().loadAllData();
        sender.sendMessage(ChatColor.GREEN + "DeathInventoryTracker reloaded.");
        return true;
    }

    // ─── /deathinv cleanup [days] ────────────────────────────────────────────

    private boolean cmdCleanup(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "deathinv.admin")) return true;

        // Defaults to the config value, or 30 when that key is absent; a numeric second argument
        // overrides it. With 0 every record older than now is removed.
        int days = plugin.getConfig().getInt("settings.auto-cleanup-days", 30);
        if (args.length >= 2) {
            try {
                days = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "Invalid number: " + args[1]);
                return true;
            }
        }

        int removed = plugin.getDataManager().cleanupOldDeaths(days);
        // The count comes from cleanupOldDeaths and covers all players together.
        sender.sendMessage(ChatColor.GREEN + "Cleaned up " + removed + " death record(s) older than " + days + " days.");
        return true;
    }

    // ─── Helper ─────────────────────────────────────────────────────────────

    private boolean hasPermission(CommandSender sender, String perm) {
        // Returns true without sending anything when the sender has the permission.
        if (sender.hasPermission(perm)) return true;
        sender.sendMessage(ChatColor.RED + "You don't have permission: " + perm);
        return false;
    }
}
