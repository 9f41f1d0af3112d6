// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
    String getName();
}
