/*
 * Entry point of the plugin. Enabling writes the default config if needed, creates and loads
 * DataManager, then builds InventoryManager, the death listener and the /deathinv handlers that
 * rely on it; disabling rewrites every data file.
 */
package com.garvirel.deathinventory;

import org.bukkit.plugin.java.JavaPlugin;

public class DeathInventoryTracker extends JavaPlugin {

    private static DeathInventoryTracker instance;
    private DataManager dataManager;
    private InventoryManager inventoryManager;

    @Override
    public void onEnable() {
        // Stored statically so code with no plugin reference can reach it through getInstance.
        instance = this;

        saveDefaultConfig();

        dataManager = new DataManager(this);
        // Records are loaded before the listener and command are registered, so the first death or
        // command already sees existing data.
        dataManager.loadAllData();

        inventoryManager = new InventoryManager(this);

        getServer().getPluginManager().registerEvents(new DeathListener(this), this);

        // getCommand returns null unless deathinv is declared in plugin.yml.
        getCommand("deathinv").setExecutor(new DeathInventoryCommand(this));
        getCommand("deathinv").setTabCompleter(new DeathInventoryTabCompleter(this));

        getLogger().info("DeathInventoryTracker enabled!");
    }

    @Override
    public void onDisable() {
        // Guards the case where enabling failed before DataManager was created.
        if (dataManager != null) {
            dataManager.saveAllData();
        }
        getLogger().info("DeathInventoryTracker disabled!");
    }

    public static DeathInventoryTracker getInstance() {
        return instance;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public InventoryManager getInventoryManager() {
        return inventoryManager;
    }
}
