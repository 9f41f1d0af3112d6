// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit.event.entity;

import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {

    public enum DamageCause { ENTITY_ATTACK, FALL, LAVA, DROWNING, FIRE, VOID }

    private final DamageCause cause;

    public EntityDamageEvent(DamageCause cause) {
        this.cause = cause;
    }

    public DamageCause getCause() {
        return cause;
    }
}
