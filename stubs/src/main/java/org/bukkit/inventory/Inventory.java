// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit.inventory;

public interface Inventory {
    void setItem(int index, ItemStack item);
    ItemStack getItem(int index);
}
