// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A YAML file read with snakeyaml; a missing or empty file reads as no values. */
public class FileConfiguration {

    private final Map<?, ?> root;

    public FileConfiguration(File file) {
        Map<?, ?> data = null;
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                data = new Yaml().load(reader);
            } catch (IOException e) {
                // Throws here; Bukkit's loadConfiguration logs and returns an empty configuration.
                throw new UncheckedIOException(e);
            }
        }
        this.root = data == null ? Map.of() : data;
    }

    /** The path is dotted, one key a level: "settings.auto-cleanup-days". */
    public int getInt(String path, int def) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value instanceof Number number ? number.intValue() : def;
    }
}
