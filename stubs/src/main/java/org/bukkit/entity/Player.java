// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    Player getKiller();
    int getTotalExperience();
    void setTotalExperience(int exp);
    void giveExp(int amount);
    void setLevel(int level);
    void setExp(float exp);
}
