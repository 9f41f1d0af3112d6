// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;

/** Static access to the running server; every call is handed to it. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static Server getServer()                   { return server; }
    /**
     * Setting again replaces the server here; Bukkit throws once one is set.
     */
    public static void setServer(Server server)        { Bukkit.server = server; }
    public static PluginManager getPluginManager()     { return server.getPluginManager(); }
    public static Player getPlayerExact(String name)   { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(String name)       { return server.getOfflinePlayer(name); }
    public static Collection<? extends Player> getOnlinePlayers()   { return server.getOnlinePlayers(); }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }
}
