// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    EntityDamageEvent getLastDamageCause();
}
