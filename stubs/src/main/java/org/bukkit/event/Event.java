// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit.event;

public abstract class Event {
}
