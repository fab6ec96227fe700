// Stand-in for the server API's damage event; the host fires it for a player's fall.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {
    public enum DamageCause { FALL }

    private final Player entity;
    private final DamageCause cause;

    public EntityDamageEvent(Player entity, DamageCause cause) {
        this.entity = entity;
        this.cause = cause;
    }

    public Player getEntity() { return entity; }

    public DamageCause getCause() { return cause; }
}
