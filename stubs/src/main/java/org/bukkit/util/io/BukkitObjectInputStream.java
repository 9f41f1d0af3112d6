// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Reads back what BukkitObjectOutputStream wrote. */
public class BukkitObjectInputStream extends ObjectInputStream {

    /**
     * Plain Java deserialization; Bukkit's also rebuilds ConfigurationSerializable objects.
     */
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
    }
}
