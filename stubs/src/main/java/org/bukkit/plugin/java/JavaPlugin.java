// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

import standin.StandinServer;

public abstract class JavaPlugin implements Plugin {

    private final StandinServer server;
    private final Logger logger;
    private FileConfiguration config;

    /** The server creates the plugin while it loads it, so the plugin takes its host from there. */
    protected JavaPlugin() {
        this.server = (StandinServer) Bukkit.getServer();
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            // Only the message is printed; the level and any attached exception are dropped,
            // unlike on a server console.
            @Override public void publish(LogRecord record) { server.print("[" + server.pluginName() + "] " + record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public void onEnable() {}
    public void onDisable() {}

    public Server getServer()                       { return server; }
    public Logger getLogger()                       { return logger; }
    public File getDataFolder()                     { return server.dataFolder(); }
    public PluginCommand getCommand(String name)    { return server.command(name); }

    /** Copies config.yml out of the plugin's jar, unless the data folder has one already. */
    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        config = new FileConfiguration(new File(getDataFolder(), "config.yml"));
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }
}
