// Part of a stand-in for the Minecraft server (see README.md).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A player of the console: online or not, op or not, with an inventory, experience and a last hurt. */
class StandinPlayer implements Player {

    private final StandinServer server;
    private final String name;
    private final UUID uuid;
    final SlotInventory inventory = new SlotInventory(41, null);
    boolean online;
    boolean op;
    int experience;
    int level;
    float exp;
    Player killer;
    EntityDamageEvent lastDamageCause;
    SlotInventory open;

    StandinPlayer(StandinServer server, String name) {
        this.server = server;
        this.name = name;
        // As on an offline-mode server the id comes from the name, so it is the same after a restart.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName()                         { return name; }
    public UUID getUniqueId()                       { return uuid; }
    public boolean isOnline()                       { return online; }
    /**
     * An op passes every check here, even one that plugin.yml defaults to false, which a server
     * denies.
     */
    public boolean hasPermission(String permission) { return op || server.isDefault(permission); }
    public void sendMessage(String message)         { server.print("[" + name + "] " + StandinServer.strip(message)); }
    public EntityDamageEvent getLastDamageCause()   { return lastDamageCause; }
    public Player getKiller()                       { return killer; }
    public PlayerInventory getInventory()           { return inventory; }
    public int getTotalExperience()                 { return experience; }
    public void setTotalExperience(int exp)         { experience = exp; }
    public void setLevel(int level)                 { this.level = level; }
    public void setExp(float exp)                   { this.exp = exp; }

    /** As in the game, points fill the bar from where it stands; the total counter is only a tally. */
    public void giveExp(int amount) {
        experience += amount;
        float points = exp * toNextLevel() + amount;
        while (points >= toNextLevel()) {
            points -= toNextLevel();
            level++;
        }
        exp = points / toNextLevel();
    }

    private int toNextLevel() {
        return level >= 30 ? 9 * level - 158 : level >= 15 ? 5 * level - 38 : 2 * level + 7;
    }

    /** Closes what is open first, as a client does, then shows the new screen on the console. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        open = (SlotInventory) inventory;
        server.print(name + " opened \"" + StandinServer.strip(open.title) + "\"");
        server.show(open);
        return new InventoryView();
    }

    public void closeInventory() {
        if (open == null) return;
        Inventory closed = open;
        open = null;
        server.callEvent(new InventoryCloseEvent(this, closed));
    }
}
