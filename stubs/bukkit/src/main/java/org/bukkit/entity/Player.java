// Stand-in for an online player: an offline-mode id, an inventory, the open view and flight state.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender {
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView openInventory = new InventoryView(new Inventory(5, "Crafting"), inventory);
    private boolean allowFlight;
    private boolean flying;

    public Player(String name) { super(name, false); }

    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8)); }

    public boolean getAllowFlight() { return allowFlight; }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        if (!allowFlight) flying = false;
    }

    public boolean isFlying() { return flying; }

    /**
     * No check here, unlike Bukkit, which throws when asked to make a player fly whose flight is
     * not allowed.
     */
    public void setFlying(boolean flying) { this.flying = flying; }

    public PlayerInventory getInventory() { return inventory; }

    public InventoryView getOpenInventory() { return openInventory; }

    public void openInventory(Inventory top) { openInventory = new InventoryView(top, inventory); }
}
