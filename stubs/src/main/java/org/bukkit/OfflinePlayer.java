// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
