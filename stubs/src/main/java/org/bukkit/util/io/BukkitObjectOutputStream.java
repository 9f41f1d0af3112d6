// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Writes server objects such as an ItemStack, with its meta. */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    /**
     * Plain Java serialization; Bukkit's also wraps ConfigurationSerializable objects.
     */
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
