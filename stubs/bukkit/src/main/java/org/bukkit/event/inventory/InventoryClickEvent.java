// Stand-in for the server API's click in an open inventory view; raw slots count the top inventory first.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final Player whoClicked;
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(Player whoClicked, InventoryView view, int rawSlot, ClickType click) {
        this.whoClicked = whoClicked;
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public Player getWhoClicked() { return whoClicked; }

    public InventoryView getView() { return view; }

    public int getRawSlot() { return rawSlot; }

    public int getSlot() {
        int topSize = view.getTopInventory().getSize();
        // Subtracts the top size plainly, unlike Bukkit, which maps bottom raw slots to player
        // inventory slots with the hotbar last.
        return rawSlot < topSize ? rawSlot : rawSlot - topSize;
    }

    public ClickType getClick() { return click; }

    public ItemStack getCurrentItem() {
        return rawSlot < view.getTopInventory().getSize() ? view.getTopInventory().getItem(rawSlot) : view.getBottomInventory().getItem(getSlot());
    }
}
