// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit.inventory;

/** Slots 0-35 main inventory, 36-39 armor from boots to helmet, 40 off hand. */
public interface PlayerInventory extends Inventory {
    ItemStack[] getStorageContents();
    ItemStack[] getArmorContents();
    ItemStack getItemInOffHand();
    void setContents(ItemStack[] items);
    void setArmorContents(ItemStack[] items);
    void setItemInOffHand(ItemStack item);
}
