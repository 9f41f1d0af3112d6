/*
 * Suggests completions for /deathinv: sub-command names for the first argument, and player names
 * or preset day counts for the second, each filtered by a case-insensitive prefix and sorted.
 * Player names merge online players with names taken from stored death records. Any other position
 * gets an empty list.
 */
package com.garvirel.deathinventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class DeathInventoryTabCompleter implements TabCompleter {

    private final DeathInventoryTracker plugin;
    private static final List<String> SUB_COMMANDS = List.of("view", "latest", "list", "reload", "cleanup");
    private static final List<String> CLEANUP_DAYS  = List.of("30", "60", "90");

    public DeathInventoryTabCompleter(DeathInventoryTracker plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filterPrefix(SUB_COMMANDS, args[0]);
        }
        if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                // The other sub-commands take no player argument, so they fall through to the
                // empty list.
                case "view", "latest", "list" -> {
                    return getPlayerNames(args[1]);
                }
                case "cleanup" -> {
                    return filterPrefix(CLEANUP_DAYS, args[1]);
                }
            }
        }
        return Collections.emptyList();
    }

    private List<String> getPlayerNames(String prefix) {
        // LinkedHashSet drops exact duplicates, such as an online player who also has records
        // under the same spelling.
        Set<String> names = new LinkedHashSet<>();
        // Add online players
        for (Player p : Bukkit.getOnlinePlayers()) {
            names.add(p.getName());
        }
        // Add players with death records
        plugin.getDataManager().getKnownPlayerNames().forEach(lc -> {
            plugin.getDataManager().getDeathsByName(lc).stream()
                    .findFirst()
                    .ifPresent(d -> names.add(d.getPlayerName()));
        });
        return filterPrefix(new ArrayList<>(names), prefix);
    }

    private List<String> filterPrefix(List<String> options, String prefix) {
        // Matching ignores case, but sorted() uses natural string order, where uppercase letters
        // come before lowercase.
        String lc = prefix.toLowerCase();
        return options.stream()
                .filter(s -> s.toLowerCase().startsWith(lc))
                .sorted()
                .collect(Collectors.toList());
    }
}
