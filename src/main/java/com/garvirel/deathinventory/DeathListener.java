package com.garvirel.deathinventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Records every player death as a DeathInventory, read before the server drops the items.
 */
public class DeathListener implements Listener {

    /**
     * Supplies the DataManager on each death, so a reload that swaps it is picked up.
     */
    private final DeathInventoryTracker plugin;

    public DeathListener(DeathInventoryTracker plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        PlayerInventory inv = player.getInventory();
        DataManager dm = plugin.getDataManager();

        DeathInventory record = new DeathInventory();
        record.setPlayerName(player.getName());
        // Storage contents are the 36 main slots, the range the detail view and restore read.
        record.setInventory(dm.serializeToSlotMap(inv.getStorageContents()));
        // Armor keys are armor-array indexes, so boots worn in slot 36 are stored under key 0.
        record.setArmor(dm.serializeToSlotMap(inv.getArmorContents()));
        // An empty off hand is AIR; it stays null so restore leaves the current off hand alone.
        ItemStack offHand = inv.getItemInOffHand();
        if (offHand != null && offHand.getType() != Material.AIR) {
            record.setOffHand(ItemStackAdapter.serialize(offHand));
        }
        record.setXp(player.getTotalExperience());
        record.setDeathMessage(event.getDeathMessage());

        // ─── Killer ─────────────────────────────────────────────────────────
        Player killer = player.getKiller();
        // The last damage is read once here; the two later branches use it for the mob damager and
        // for the cause.
        EntityDamageEvent lastDamage = player.getLastDamageCause();
        // A player killer wins over the last damage, whatever dealt the final hit.
        if (killer != null) {
            record.setKillerName(killer.getName());
            record.setKillerType("Player");
            record.setPlayerKill(true);
        } else if (lastDamage instanceof EntityDamageByEntityEvent byEntity) {
            record.setKillerName(byEntity.getDamager().getName());
            record.setKillerType("Mob");
        } else {
            // Environment deaths are named by their cause, such as FALL or LAVA.
            record.setKillerName(lastDamage != null ? lastDamage.getCause().name() : "Unknown");
            record.setKillerType("Environment");
        }

        // Saved only after every field is set.
        dm.saveDeathInventory(player, record);
    }
}
