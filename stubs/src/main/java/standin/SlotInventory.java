// Part of a stand-in for the Minecraft server (see README.md).
package standin;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A chest screen with its title, or, with 41 slots, a player's own inventory. */
class SlotInventory implements PlayerInventory {

    final String title;
    final ItemStack[] slots;

    SlotInventory(int size, String title) {
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public void setItem(int index, ItemStack item)  { slots[index] = item; }
    public ItemStack getItem(int index)             { return slots[index]; }

    public ItemStack[] getStorageContents()         { return Arrays.copyOfRange(slots, 0, 36); }
    public ItemStack[] getArmorContents()           { return Arrays.copyOfRange(slots, 36, 40); }
    /**
     * Slots past items.length keep their items here, while Bukkit clears them.
     */
    public void setContents(ItemStack[] items)      { System.arraycopy(items, 0, slots, 0, items.length); }
    public void setArmorContents(ItemStack[] items) { System.arraycopy(items, 0, slots, 36, items.length); }
    public void setItemInOffHand(ItemStack item)    { slots[40] = item; }

    /** An empty hand holds AIR, not null. */
    public ItemStack getItemInOffHand() {
        return slots[40] != null ? slots[40] : new ItemStack(Material.AIR);
    }
}
