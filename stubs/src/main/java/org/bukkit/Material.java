// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit;

public enum Material {
    // Named by the plugin
    AIR, ARROW, BARRIER, BLACK_STAINED_GLASS_PANE, BOOK, EMERALD, GRAY_DYE, LIME_DYE, PLAYER_HEAD,
    // Items to give on the console
    BREAD, DIAMOND, DIAMOND_SWORD, IRON_BOOTS, IRON_CHESTPLATE, IRON_HELMET, IRON_LEGGINGS, SHIELD
}
